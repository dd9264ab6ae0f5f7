/*
 * Exposes the database and replication calls to JavaScript. Most calls look up an open database by
 * name and reject their promise with "not_open" if it is absent; otherwise they pass the database
 * or its name to the one ReplicatorManager, which the constructor builds from the host
 * configuration. openDatabase must come first for each name. The change-listener calls take no
 * promise and do nothing for a name that is not open.
 */
package com.zenlavo.reactnative.couchbase;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.c0_2;

import f4.k1_2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The native module JavaScript calls: keeps the open databases by name and hands replication on to
 * one ReplicatorManager.
 */
public class RNCouchDatabase extends ReactContextBaseJavaModule {

  /**
   * Keyed by database name; package-visible so the tests can read and write documents directly.
   */
  final Map<String, k1_2> databases = new ConcurrentHashMap<>();
  final ReplicatorManager replicatorManager;

  RNCouchDatabase(ReactApplicationContext reactContext, c0_2 config) {
    super(reactContext);
    replicatorManager = new ReplicatorManager(reactContext, config);
  }

  @Override
  public String getName() {
    return "RNCouchDatabase";
  }

  /**
   * Returns null after rejecting, so callers must check for null and must not settle the promise
   * again.
   */
  private k1_2 findDatabaseOrReject(String databaseName, Promise promise) {
    k1_2 db = databases.get(databaseName);
    if (db == null) {
      promise.reject("not_open", String.format("Database %s is not open", databaseName));
    }
    return db;
  }

  @ReactMethod
  public void openDatabase(String databaseName, Promise promise) {
    // computeIfAbsent makes reopening an open name keep its existing database instead of creating
    // a second one.
    databases.computeIfAbsent(databaseName, k1_2::new);
    promise.resolve(databaseName);
  }

  @ReactMethod
  public void closeDatabase(String databaseName, Promise promise) {
    k1_2 db = findDatabaseOrReject(databaseName, promise);
    if (db != null) {
      // The listener goes first, then replication is stopped with no promise, then the manager
      // forgets the name; a later reopen therefore starts with no replicators, and the test
      // expects "resolve []".
      replicatorManager.removeChangeListener(db);
      replicatorManager.stopReplication(databaseName, null);
      replicatorManager.removeDatabase(databaseName);
      databases.remove(databaseName);
      promise.resolve(databaseName);
    }
  }

  @ReactMethod
  public void startReplication(String databaseName, String url, String replicatorId, ReadableMap options,
                               boolean continuous, Promise promise) {
    k1_2 db = findDatabaseOrReject(databaseName, promise);
    if (db != null) {
      replicatorManager.startReplication(db, url, replicatorId, options, continuous, promise);
    }
  }

  @ReactMethod
  public void stopReplication(String databaseName, Promise promise) {
    if (findDatabaseOrReject(databaseName, promise) != null) {
      replicatorManager.stopReplication(databaseName, promise);
    }
  }

  @ReactMethod
  public void getReplicatorStatuses(String databaseName, Promise promise) {
    if (findDatabaseOrReject(databaseName, promise) != null) {
      replicatorManager.getReplicatorStatuses(databaseName, promise);
    }
  }

  @ReactMethod
  public void addChangeListener(String databaseName) {
    k1_2 db = databases.get(databaseName);
    if (db != null) {
      replicatorManager.addChangeListener(db);
    }
  }

  @ReactMethod
  public void removeChangeListener(String databaseName) {
    k1_2 db = databases.get(databaseName);
    if (db != null) {
      replicatorManager.removeChangeListener(db);
    }
  }
}
