// Stand-in for the obfuscated replication library's replicator. It connects over TCP to the
// endpoint's host and port, moving documents as one JSON line each: a push sends the database's
// documents, then the server sends its own up to an empty line, which a pull saves. A continuous
// replicator stays connected, saving what the server sends and sending what the database saves, and
// reconnects a second after an error until it is stopped.
package f4;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class p3_2 {
  private final v3_2 config;
  private final List<n2_2> listeners = new CopyOnWriteArrayList<>();
  private t3_2 status = new t3_2(q3_2.STOPPED, null);
  private boolean running;
  private Socket socket;

  public p3_2(v3_2 config) {
    this.config = config;
  }

  public v3_2 d0() {
    return config;
  }

  public synchronized t3_2 F0() {
    return status;
  }

  public n2_2 u(s3_2 listener) {
    n2_2 token = new n2_2(listener);
    listeners.add(token);
    return token;
  }

  public void J1(n2_2 token) {
    listeners.remove(token);
  }

  /** Starts replicating; the flag is accepted, continuity comes from the configuration. */
  public void Q1(boolean flag) {
    synchronized (this) {
      running = true;
    }
    report(q3_2.CONNECTING, null);
    Thread worker = new Thread(this::work);
    worker.setDaemon(true);
    worker.start();
  }

  public void S1() {
    Socket open;
    synchronized (this) {
      if (!running) {
        return;
      }
      running = false;
      status = new t3_2(q3_2.STOPPED, null);
      open = socket;
    }
    try {
      if (open != null) {
        open.close();
      }
    } catch (IOException e) {
      // Already closed.
    }
    tell();
  }

  private boolean report(q3_2 level, h1_2 error) {
    synchronized (this) {
      if (!running) {
        return false;
      }
      status = new t3_2(level, error);
      running = level != q3_2.STOPPED;
    }
    tell();
    return true;
  }

  /** Tells with no lock held; a change told after another thread's stop carries STOPPED. */
  private void tell() {
    for (n2_2 token : listeners) {
      ((s3_2) token.a()).a(new r3_2(this));
    }
  }

  private void work() {
    do {
      h1_2 error = replicate();
      if (error == null) {
        report(q3_2.STOPPED, null);
        return;
      }
      if (!report(config.continuous ? q3_2.OFFLINE : q3_2.STOPPED, error) || !config.continuous) {
        return;
      }
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        return;
      }
    } while (report(q3_2.CONNECTING, null));
  }

  /** Null when a one-shot replication is done, else the error that ended the connection. */
  private h1_2 replicate() {
    URI uri = config.endpoint.a();
    k1_2 database = config.j();
    n2_2 pushToken = null;
    try (Socket connection = new Socket()) {
      try {
        connection.connect(new InetSocketAddress(uri.getHost(), uri.getPort()));
      } catch (IOException | IllegalArgumentException e) {
        return new h1_2(111, e.getMessage());
      }
      synchronized (this) {
        socket = connection;
      }
      BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
      OutputStream out = connection.getOutputStream();
      if (!report(q3_2.BUSY, null)) {
        return null;
      }
      if (config.type != y3_2.PULL) {
        if (config.continuous) {
          pushToken = database.u(change -> send(out, database, ((l1_2) change).b()));
        }
        send(out, database, database.K1());
      }
      String line;
      while ((line = in.readLine()) != null && !line.isEmpty()) {
        save(database, line);
      }
      if (line != null && !config.continuous) {
        return null;
      }
      if (line != null && report(q3_2.IDLE, null)) {
        while ((line = in.readLine()) != null) {
          save(database, line);
        }
      }
      return new h1_2(11001, "The server closed the connection");
    } catch (IOException e) {
      return new h1_2(104, e.getMessage());
    } finally {
      if (pushToken != null) {
        database.V1(pushToken);
      }
    }
  }

  private static void send(OutputStream out, k1_2 database, List<String> ids) {
    try {
      for (String id : ids) {
        out.write((database.R1(id) + "\n").getBytes(StandardCharsets.UTF_8));
      }
    } catch (IOException e) {
      // The reading side sees the broken connection and reports it.
    }
  }

  private void save(k1_2 database, String remote) {
    if (config.type == y3_2.PUSH) {
      return;
    }
    try {
      JSONObject document = new JSONObject(remote);
      JSONArray channels = document.optJSONArray("channels");
      boolean shared = config.channels == null || config.channels.isEmpty();
      for (int i = 0; !shared && channels != null && i < channels.length(); i++) {
        shared |= config.channels.contains(channels.get(i));
      }
      String id = document.getString("_id");
      String local = database.R1(id);
      if (shared && !remote.equals(local)) {
        database.W1(id, local == null ? remote : config.resolver.a(id, local, remote));
      }
    } catch (JSONException e) {
      // A line that is no document is skipped.
    }
  }
}
