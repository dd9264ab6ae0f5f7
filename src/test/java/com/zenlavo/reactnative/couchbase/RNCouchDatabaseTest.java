/*
 * Drives RNCouchDatabase end to end under Robolectric over real loopback sockets. Each test opens
 * database "db" and starts replicators against SyncServer serving a temporary file, or against a
 * bare socket server. It then checks promise answers and the events recorded by ReactHost.Context.
 * call() turns each promise into "resolve VALUE" or "reject ARGS", waiting up to 30 seconds, and
 * await() polls for asynchronous effects. Events pile up across a test, so expected lists hold
 * every status change since setUp.
 */
package com.zenlavo.reactnative.couchbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.c0_2;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RNCouchDatabaseTest {
  private static final String A = "{\"_id\":\"a\"}";
  private static final String B = "{\"_id\":\"b\"}";
  /**
   * start() always passes continuous true, yet the tests expect these options to make a replicator
   * stop after one pass.
   */
  private static final ReadableMap ONE_SHOT = JavaOnlyMap.of("isContinuous", false);

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private ReactHost.Context context;
  private RNCouchDatabase module;

  @Before
  public void setUp() throws Exception {
    context = new ReactHost.Context();
    module = (RNCouchDatabase) new RNCouchDatabasePackage(new c0_2(true)).createNativeModules(context).get(0);
    call(p -> module.openDatabase("db", p));
  }

  @Test
  public void pullsTheServersDocuments() throws Exception {
    // The resolved status is read at start time, so its level is only checked to be upper-case
    // letters; the exact sequence is checked from the events.
    assertTrue(start("r1", serve(A, B), ONE_SHOT).matches("resolve \\{replicatorId=r1, activityLevel=[A-Z]+}"));
    awaitChange("r1", "STOPPED");
    assertEquals(List.of(changed("r1", "CONNECTING"), changed("r1", "BUSY"), changed("r1", "STOPPED")), context.events);
    assertEquals(B, module.databases.get("db").R1("b"));
  }

  @Test
  public void sendsDocumentChangesUntilTheListenerIsRemoved() throws Exception {
    module.addChangeListener("db");
    pull("r1", serve(A));
    // Only saves made while the listener is attached are reported: A's save during r1 is, and B's
    // save during r2 is not.
    module.removeChangeListener("db");
    pull("r2", serve(B));
    assertEquals(List.of("DocumentChanged {databaseName=db, documentIDs=[a]}"), events("DocumentChanged"));
  }

  @Test
  public void pushesTheDatabaseAndWhatIsSavedLater() throws Exception {
    // A is first pulled into db, and the push then sends it to an empty server file. A document
    // saved after IDLE reaches the server over the continuous connection, so the file ends as [A,
    // B].
    pull("r1", serve(A));
    Path server = folder.newFile().toPath();
    start("r2", serve(server), JavaOnlyMap.of("type", "PUSH"));
    awaitChange("r2", "IDLE");
    module.databases.get("db").W1("b", B);
    await(() -> Files.readAllLines(server).equals(List.of(A, B)));
  }

  @Test
  public void stopResolvesTheIdsItStops() throws Exception {
    // r1 is already STOPPED and r2 IDLE, so the stop resolves only r2, the one it actually stops.
    startStoppedAndIdle();
    assertEquals("resolve [r2]", call(p -> module.stopReplication("db", p)));
    assertTrue(context.events.contains(changed("r2", "STOPPED")));
  }

  @Test
  public void stopsAConnectingReplicatorOnceItLeavesConnecting() throws Exception {
    ReactHost.Answer stopped = new ReactHost.Answer();
    // Each event that arrives while the answer is pending calls stopReplication from inside the
    // emitter callback. The first of these is r1's CONNECTING, yet r1 is still expected to report
    // BUSY before STOPPED.
    context.onEvent = event -> {
      if (!stopped.isDone()) {
        module.stopReplication("db", stopped.promise);
      }
    };
    start("r1", serve(A), null);
    assertEquals("resolve [r1]", stopped.get(30, TimeUnit.SECONDS));
    awaitChange("r1", "STOPPED");
    assertEquals(List.of(changed("r1", "CONNECTING"), changed("r1", "BUSY"), changed("r1", "STOPPED")), context.events);
  }

  @Test
  public void reportsAServerThatRefuses() throws Exception {
    // Binding port 0 and then closing gives a port where nothing listens, so the connection is
    // refused.
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    start("r1", "ws://127.0.0.1:" + closed.getLocalPort(), ONE_SHOT);
    // The error event carries the database name, the code, the message and the replicator id.
    await(() -> events("ReplicationError").get(0)
        .matches("ReplicationError \\{code=111.0, databaseName=db, message=.+, replicatorId=r1}"));
  }

  @Test
  public void rejectsWhatItCannotStart() throws Exception {
    // There are three rejections and no event: an unparsable URL, a lower-case type name, and a
    // status query for a database that was never opened.
    assertTrue(start("r1", "ws://bad url", null).startsWith("reject [java.net.URISyntaxException"));
    assertTrue(start("r1", "ws://127.0.0.1:4984", JavaOnlyMap.of("type", "pull"))
        .startsWith("reject [java.lang.IllegalArgumentException"));
    assertTrue(call(p -> module.getReplicatorStatuses("closed", p)).startsWith("reject"));
    assertEquals(List.of(), context.events);
  }

  @Test
  public void onlyTransientCodesAreRetried() {
    ReplicatorManager manager = module.replicatorManager;
    // 11001 and 104 are the codes the replicator raises for a server that closed the connection
    // and for a broken stream; 111, a refused connection, is not retried.
    assertTrue(manager.isRetryableError(11001) && manager.isRetryableError(11006) && manager.isRetryableError(104));
    assertFalse(manager.isRetryableError(111));
  }

  @Test
  public void restartsTheDatabasesReplicatorsOnTheTimerPastTheBudget() throws Exception {
    AtomicBoolean dropping = new AtomicBoolean();
    String url = server(dropping, new LinkedBlockingQueue<>());
    start("r1", url, null);
    awaitChange("r1", "IDLE");
    // While dropping is set, the server closes each new connection at once; r1's connection,
    // accepted earlier, stays open.
    dropping.set(true);
    start("r2", url, null);
    // The test expects r1 to be stopped without any ReplicationError, and then both replicators to
    // reach IDLE again once the drops end.
    awaitChange("r1", "STOPPED");
    assertEquals(List.of(), events("ReplicationError"));
    // Clearing the events makes the awaits below match only IDLE changes sent after the restart,
    // not r1's earlier one.
    context.events.clear();
    dropping.set(false);
    awaitChange("r1", "IDLE");
    awaitChange("r2", "IDLE");
    // pendingDatabases is private, so reflection is the only way to check that it ends empty.
    Field pending = ReplicatorManager.class.getDeclaredField("pendingDatabases");
    pending.setAccessible(true);
    await(() -> ((List<?>) pending.get(module.replicatorManager)).isEmpty());
  }

  @Test
  public void anIdInUseReplacesItsReplicator() throws Exception {
    BlockingQueue<Socket> accepted = new LinkedBlockingQueue<>();
    String url = server(new AtomicBoolean(), accepted);
    start("r1", url, null);
    // The server-side socket of r1's first connection, handed over through the queue.
    Socket first = accepted.take();
    start("r1", url, null);
    first.setSoTimeout(30000);
    // read() gives -1 once the client closes that connection, which shows that the second start
    // with id r1 replaced the first replicator.
    assertEquals(-1, first.getInputStream().read());
    assertEquals("resolve [r1]", call(p -> module.stopReplication("db", p)));
  }

  @Test
  public void keepsTheServersVersionOfAConflict() throws Exception {
    // A local version of "a" exists before the pull, so the pull meets a conflict, and the remote
    // text is expected to win.
    module.databases.get("db").W1("a", "{\"_id\":\"a\",\"local\":true}");
    pull("r1", serve(A));
    assertEquals(A, module.databases.get("db").R1("a"));
  }

  @Test
  public void closeStopsAndForgetsTheListedReplicators() throws Exception {
    startStoppedAndIdle();
    // The expected string fixes the order r2 then r1.
    assertEquals("resolve [{replicatorId=r2, activityLevel=IDLE}, {replicatorId=r1, activityLevel=STOPPED}]",
        call(p -> module.getReplicatorStatuses("db", p)));
    assertEquals("resolve db", call(p -> module.closeDatabase("db", p)));
    assertTrue(context.events.contains(changed("r2", "STOPPED")));
    assertTrue(call(p -> module.getReplicatorStatuses("db", p)).startsWith("reject"));
    call(p -> module.openDatabase("db", p));
    // Closing forgot r1 and r2, so the reopened database reports no replicators.
    assertEquals("resolve []", call(p -> module.getReplicatorStatuses("db", p)));
  }

  /**
   * Leaves r1 stopped after a one-shot pull and r2 continuous and IDLE, both on the same served
   * file.
   */
  private void startStoppedAndIdle() throws Exception {
    String url = serve(A);
    pull("r1", url);
    start("r2", url, null);
    awaitChange("r2", "IDLE");
  }

  private void pull(String id, String url) throws Exception {
    start(id, url, ONE_SHOT);
    awaitChange(id, "STOPPED");
  }

  private String start(String id, String url, ReadableMap options) throws Exception {
    return call(p -> module.startReplication("db", url, id, options, true, p));
  }

  private String serve(String... documents) throws Exception {
    // Writes the documents one per line to a new temporary file and serves that file.
    return serve(Files.write(folder.newFile().toPath(), List.of(documents)));
  }

  /** Runs the sync server stand-in on the file. */
  private static String serve(Path file) throws Exception {
    // Binding port 0 and closing finds a free port, which SyncServer then takes along with the
    // file path.
    ServerSocket free = new ServerSocket(0);
    free.close();
    String[] args = {String.valueOf(free.getLocalPort()), file.toString()};
    // SyncServer is in the default package, so it is loaded by name; its main runs on a daemon
    // thread that does not keep the JVM alive.
    daemon(() -> Class.forName("SyncServer").getMethod("main", String[].class).invoke(null, (Object) args));
    // A refused connection throws, which await counts as "not yet", so this returns once
    // SyncServer is listening.
    await(() -> {
      new Socket(InetAddress.getLoopbackAddress(), free.getLocalPort()).close();
      return true;
    });
    return "ws://127.0.0.1:" + free.getLocalPort();
  }

  /** A server that closes each connection while dropping, else sends an empty line and keeps it. */
  private static String server(AtomicBoolean dropping, BlockingQueue<Socket> accepted) throws Exception {
    ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    daemon(() -> {
      while (true) {
        Socket connection = server.accept();
        if (dropping.get()) {
          connection.close();
        } else {
          // The empty line ends the server's document list, so a continuous replicator turns IDLE
          // and waits on the open socket.
          connection.getOutputStream().write('\n');
          accepted.add(connection);
        }
      }
    });
    return "ws://127.0.0.1:" + server.getLocalPort();
  }

  private static void daemon(Callable<?> work) {
    Thread thread = new Thread(() -> {
      try {
        work.call();
      } catch (Exception e) {
        // Checked exceptions are rethrown unchecked, which ends only this thread.
        throw new RuntimeException(e);
      }
    });
    thread.setDaemon(true);
    thread.start();
  }

  /** Waits up to 30 seconds for the condition; one that throws counts as false. */
  private static void await(Callable<Boolean> condition) throws Exception {
    // Checks every 50 ms and fails with "timed out" at the first false check after 30 seconds.
    for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(50)) {
      try {
        if (condition.call()) {
          return;
        }
      } catch (Exception e) {
        // Not yet.
      }
      assertTrue("timed out", System.currentTimeMillis() < end);
    }
  }

  private void awaitChange(String id, String level) throws Exception {
    await(() -> context.events.contains(changed(id, level)));
  }

  private static String call(Consumer<Promise> method) throws Exception {
    ReactHost.Answer answer = new ReactHost.Answer();
    method.accept(answer.promise);
    // Throws TimeoutException if the promise is not settled within 30 seconds.
    return answer.get(30, TimeUnit.SECONDS);
  }

  /**
   * The exact text ReactHost.Context records for a status event on database "db".
   */
  private static String changed(String id, String level) {
    return "ReplicationChanged {databaseName=db, replicatorId=" + id + ", activityLevel=" + level + "}";
  }

  private List<String> events(String name) {
    return context.events.stream().filter(e -> e.startsWith(name)).collect(Collectors.toList());
  }
}
