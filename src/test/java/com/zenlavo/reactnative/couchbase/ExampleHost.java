package com.zenlavo.reactnative.couchbase;

import static java.lang.System.getProperty;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.c0_2;

import f4.k1_2;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The example, run as the README says: a React Native app whose JavaScript calls RNCouchDatabase. */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

  @Test
  public void run() throws Exception {
    ReactHost.Context context = new ReactHost.Context();
    context.onEvent = event -> System.out.println("event " + event);
    // True unless -Ddebug=false; any other value, or none, gives true.
    c0_2 host = new c0_2(!"false".equals(getProperty("debug")));
    RNCouchDatabase module = (RNCouchDatabase) new RNCouchDatabasePackage(host).createNativeModules(context).get(0);
    String db = getProperty("db", "example");
    String[] ids = getProperty("ids", "r1").split(",");
    // url has no default: left unset, getProperty gives null and split throws
    // NullPointerException.
    String[] urls = getProperty("url").split(",");
    String[] types = getProperty("type", "PULL").split(",");
    String isContinuous = getProperty("isContinuous");

    answer(promise -> module.openDatabase(db, promise));
    module.addChangeListener(db);
    for (int i = 0; i < ids.length; i++) {
      // A list shorter than ids reuses its last entry, so type=PUSH with ids=r1,r2 makes both
      // replicators PUSH.
      JavaOnlyMap options = JavaOnlyMap.of("type", types[Math.min(i, types.length - 1)]);
      if (getProperty("channels") != null) {
        options.putArray("channels", JavaOnlyArray.of((Object[]) getProperty("channels").split(",")));
      }
      if (getProperty("session") != null) {
        options.putString("session", getProperty("session"));
      }
      // If isContinuous is unset, the option is left out and startReplication gets continuous as
      // true.
      if (isContinuous != null) {
        options.putBoolean("isContinuous", Boolean.parseBoolean(isContinuous));
      }
      String id = ids[i];
      String url = urls[Math.min(i, urls.length - 1)];
      answer(promise -> module.startReplication(db, url, id, options, !"false".equals(isContinuous), promise));
      // Sleeps seconds, default 5, after each start, so three ids wait 15 seconds before the
      // documents print.
      Thread.sleep(Long.parseLong(getProperty("seconds", "5")) * 1000);
    }
    k1_2 database = module.databases.get(db);
    for (String documentId : database.K1()) {
      System.out.println("document " + database.R1(documentId));
    }
    answer(promise -> module.getReplicatorStatuses(db, promise));
    module.removeChangeListener(db);
    answer(promise -> module.stopReplication(db, promise));
    answer(promise -> module.closeDatabase(db, promise));
  }

  private static void answer(Consumer<Promise> call) {
    ReactHost.Answer answer = new ReactHost.Answer();
    call.accept(answer.promise);
    System.out.println(answer.join());
  }
}
