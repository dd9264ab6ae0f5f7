/*
 * Lets the module run under Robolectric without React Native's native code. A shadow makes
 * Arguments build Java-only maps and arrays, Context records every emitted event as text, and
 * Answer turns a Promise into a future completed with a string. The test reads Context.events and
 * waits on Answer.
 */
package com.zenlavo.reactnative.couchbase;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Plays React Native's part, as its native library can't load on a desktop JVM. */
public class ReactHost {

  /**
   * Makes createMap and createArray return Java-only containers, so the bridge conversion in
   * ReactBridgeConverter runs on a desktop JVM.
   */
  @Implements(Arguments.class)
  public static class ShadowArguments {
    @Implementation
    public static WritableMap createMap() {
      return new JavaOnlyMap();
    }

    @Implementation
    public static WritableArray createArray() {
      return new JavaOnlyArray();
    }
  }

  /** A context whose event emitter records each event as "NAME DATA" and hands it to onEvent. */
  public static class Context extends ReactApplicationContext {
    /**
     * Copy-on-write, so the test thread can read the list while replicator threads append to it.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Volatile because a test swaps it while events arrive on other threads.
     */
    volatile Consumer<String> onEvent = event -> { };

    Context() {
      super(RuntimeEnvironment.getApplication());
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
      // One proxy answers every method of the JS module, taking args[0] as the event name and
      // args[1] as its data.
      return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class[] {jsInterface},
          (proxy, method, args) -> {
            String event = args[0] + " " + args[1];
            events.add(event);
            onEvent.accept(event);
            return null;
          }));
    }
  }

  /** A promise's answer: "resolve VALUE" or "reject ARGUMENTS". */
  public static class Answer extends CompletableFuture<String> {
    /**
     * Both resolve and reject complete the future, and only the first call counts, since complete
     * ignores later ones. A resolve shows its value; a reject shows all its arguments.
     */
    final Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(),
        new Class[] {Promise.class}, (proxy, method, args) -> complete(method.getName() + " "
            + (method.getName().equals("resolve") ? args[0] : Arrays.toString(args))));
  }
}
