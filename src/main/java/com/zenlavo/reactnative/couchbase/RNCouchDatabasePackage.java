/*
 * Registers one native module, RNCouchDatabase, built with the host configuration given to the
 * constructor, and no view managers.
 */
package com.zenlavo.reactnative.couchbase;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.c0_2;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/** The package an app lists, with its host's configuration. */
public class RNCouchDatabasePackage implements ReactPackage {

  private final c0_2 config;

  public RNCouchDatabasePackage(c0_2 config) {
    this.config = config;
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Each call builds a new module, so each context gets its own database map and
    // ReplicatorManager.
    return Collections.singletonList(new RNCouchDatabase(reactContext, config));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
