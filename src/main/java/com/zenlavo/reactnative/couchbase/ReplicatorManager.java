/*
 * Tracks ReplicatorHandles per database and id, and starts and stops replicators for calls from
 * React Native. It receives replicator events through a(), having registered itself with u(this)
 * in startReplication. Status events go to JavaScript as ReplicationChanged. Errors go out as
 * ReplicationError unless their code is retryable, in which case they count up the handle's
 * retries. Past the retry limit, a database is stopped, marked Failed and added to
 * pendingDatabases, and a Timer-driven RetryTask restarts its Failed or Offline handles. Reaching
 * IDLE takes the database off the pending list, and the timer is cancelled once none remain.
 */
package com.zenlavo.reactnative.couchbase;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.c0_2;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import f4.e4_2;
import f4.f4_2;
import f4.k1_2;
import f4.l1_2;
import f4.n2_2;
import f4.p3_2;
import f4.q3_2;
import f4.r3_2;
import f4.s3_2;
import f4.v3_2;
import f4.y3_2;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

class ReplicatorManager implements s3_2 {

  /**
   * Log lines from here carry RNCouchDatabase's simple name as their tag.
   */
  private static final String TAG = RNCouchDatabase.class.getSimpleName();

  /**
   * Database name to a map of replicator id to handle. Inner maps are created in
   * registerReplicator and dropped whole by removeDatabase; access locks on this map.
   */
  private final Map<String, Map<String, ReplicatorHandle>> replicatorsByDatabase = new HashMap<>();
  /**
   * Database names awaiting a timed retry. scheduleRetry appends without checking, so a name can
   * appear more than once.
   */
  private final List<String> pendingDatabases = new ArrayList<>();
  private final ReactContext reactContext;
  /**
   * One document change listener token per database name.
   */
  private Map<String, n2_2> changeListeners = new HashMap<>();
  private TimerTask retryTask;
  private final int initialDelay;
  private final int retryPeriod;
  private final int maxRetryCount;
  private Timer timer;

  ReplicatorManager(ReactContext reactContext, c0_2 config) {
    this.reactContext = reactContext;
    // When config.y().f() is true: one retry allowed and a 15 000 ms delay and period. Otherwise:
    // five retries and 15 * 60 * 1000 = 900 000 ms, that is 15 minutes.
    boolean isDebug = config.y().f();
    maxRetryCount = isDebug ? 1 : 5;
    retryPeriod = isDebug ? 15000 : 15 * 60 * 1000;
    initialDelay = isDebug ? 15000 : 15 * 60 * 1000;
    timer = new Timer();
  }

  class RetryTask extends TimerTask {
    private final ReplicatorManager manager;

    RetryTask(ReplicatorManager manager) {
      this.manager = manager;
    }

    @Override
    public void run() {
      // Runs on the timer thread and restarts only handles marked Failed or Offline;
      // startReplication replaces each handle under the same id, so both walks go over copies.
      for (String curDb : new ArrayList<>(this.manager.getPendingDatabases())) {
        for (String replicatorId : this.manager.replicatorIds(curDb)) {
          ReplicatorHandle holder = this.manager.findReplicator(curDb, replicatorId);
          if (holder.getStatus() == ReplicatorHandle.ReplicatorStatus.Failed ||
              holder.getStatus() == ReplicatorHandle.ReplicatorStatus.Offline) {
            this.manager.startReplication(holder.getDatabase(), holder.getUrl(), holder.getReplicatorId(),
                                          holder.getOptions(), holder.getContinuous(), null);
          }
        }
      }
    }
  }

  /**
   * Order matters: the database is made pending, its replicators are stopped, and then each handle
   * is forced to Failed. That overrides the Stopped set by stopReplication, so RetryTask will
   * restart it.
   */
  private void scheduleRetry(String databaseName) {
    synchronized (pendingDatabases) {
      pendingDatabases.add(databaseName);
    }
    stopReplication(databaseName, null);
    synchronized (replicatorsByDatabase) {
      for (ReplicatorHandle handle : replicatorsByDatabase.get(databaseName).values()) {
        handle.getReplicator().S1();
        handle.setStatus(ReplicatorHandle.ReplicatorStatus.Failed);
      }
    }

    // Only one RetryTask runs at a time; later calls just add names to the pending list. A Timer
    // cancelled by removeFromPending cannot take new tasks, hence the new Timer.
    if (this.retryTask == null) {
      if (timer == null) {
        timer = new Timer();
      }
      this.retryTask = new RetryTask(this);
      timer.schedule(retryTask, initialDelay, retryPeriod);
    }
  }

  private void retryReplicator(ReplicatorHandle handle) {
    handle.setStatus(ReplicatorHandle.ReplicatorStatus.Failed);
    // With maxRetryCount 5, counts 0 to 5 are only incremented, so the seventh retryable error
    // (count 6 > 5) resets the count and schedules a retry. With a limit of 1, it is the third.
    if (handle.getRetryCount() > maxRetryCount) {
      handle.resetRetryCount();
      scheduleRetry(handle.getDatabaseName());
    } else {
      handle.incrementRetryCount();
    }
  }

  private void removeFromPending(k1_2 database) {
    synchronized (pendingDatabases) {
      // removeIf drops every copy of the name, including duplicates added by repeated
      // scheduleRetry calls.
      pendingDatabases.removeIf(database.M1()::equals);
    }
    if (pendingDatabases.size() == 0 && timer != null) {
      // Clearing retryTask along with the timer lets the next scheduleRetry build both anew.
      timer.cancel();
      timer = null;
      retryTask = null;
    }
  }

  /**
   * Initialize the given ReplicatorConfiguration with the given parameters.
   *
   * @param configuration Configuration to init
   * @param params Connection parameters for the replicator
   */
  private void configureReplicator(v3_2 configuration, ReadableMap params) {
    // Defaults are B(true), PULL and the conflict resolver; the params entries below override
    // them, and isContinuous can only switch B off.
    configuration.B(true);
    configuration.C(y3_2.PULL);
    configuration.A(new ReplicationConflictResolver());

    if (params != null) {
      if (params.hasKey("isContinuous")) {
        boolean isContinuous = params.getBoolean("isContinuous");
        if (!isContinuous) {
          configuration.B(false);
        }
      }

      if (params.hasKey("channels")) {
        configuration.z(ReactBridgeConverter.toList(params.getArray("channels")));
      }

      if (params.hasKey("type")) {
        // valueOf throws IllegalArgumentException for an unknown name; startReplication catches it
        // and rejects the promise.
        y3_2 replicatorType = y3_2.valueOf(params.getString("type"));
        configuration.C(replicatorType);
      }

      if (params.hasKey("session")) {
        String sessionID = params.getString("session");
        configuration.y(new e4_2(sessionID));
      }
    }
  }

  /**
   * Locks on the manager, not on the list, and hands out the live list, which RetryTask copies
   * before walking.
   */
  private synchronized List<String> getPendingDatabases() {
    return pendingDatabases;
  }

  /**
   * Matches by equals against the handles of the replicator's own database; null here makes a()
   * log and ignore the event.
   */
  private ReplicatorHandle findHolder(p3_2 replicator) {
    String dbName = replicator.d0().j().M1();
    synchronized (replicatorsByDatabase) {
      if (replicatorsByDatabase.get(dbName) != null) {
        for (ReplicatorHandle handle : replicatorsByDatabase.get(dbName).values()) {
          if (handle.getReplicator().equals(replicator)) {
            return handle;
          }
        }
      }
    }
    return null;
  }

  private ReplicatorHandle findReplicator(String databaseName, String replicatorId) {
    synchronized (this.replicatorsByDatabase) {
      Map<String, ReplicatorHandle> dbReplicators = this.replicatorsByDatabase.get(databaseName);
      if (dbReplicators != null) {
        // Null when either the database or the id is unknown.
        return dbReplicators.get(replicatorId);
      }
    }
    return null;
  }

  private Set<String> replicatorIds(String databaseName) {
    synchronized (this.replicatorsByDatabase) {
      Map<String, ReplicatorHandle> dbReplicators = this.replicatorsByDatabase.get(databaseName);
      if (dbReplicators != null) {
        // Returns a copy of the key set, so callers may change the map while they walk it.
        return new HashSet<>(dbReplicators.keySet());
      }
    }
    return null;
  }

  private void onDocumentChanged(l1_2 change) {
    final Map map = CouchbaseMapper.documentChangeToMap(change);
    ReadableMap event = ReactBridgeConverter.toWritableMap(map);
    sendEvent(CouchbaseEvent.DocumentChanged, event);
  }

  private ReplicatorHandle registerReplicator(p3_2 replicator, String databaseName, String replicatorId,
                                              ReadableMap options) {
    // A fresh handle starts as Connecting and replaces any handle stored under the same id.
    ReplicatorHandle handle = new ReplicatorHandle(replicator, replicatorId, options);
    handle.setStatus(ReplicatorHandle.ReplicatorStatus.Connecting);

    synchronized (replicatorsByDatabase) {
      Map<String, ReplicatorHandle> dbReplicators = replicatorsByDatabase.get(databaseName);
      if (dbReplicators == null) {
        dbReplicators = new HashMap<>();
      }

      dbReplicators.put(replicatorId, handle);
      replicatorsByDatabase.put(databaseName, dbReplicators);
    }

    return handle;
  }

  @Override
  public void a(r3_2 event) {
    // The database name comes from the event's own replicator, so one listener serves all
    // databases.
    String dbName = event.b().d0().j().M1();
    ReplicatorHandle holder = findHolder(event.b());
    if (holder == null) {
      Log.w(TAG, "Expected an existing replicator, but none found");
      return;
    }

    if (event.a().c() != null) {
      Throwable error = event.a().c();
      Log.w(TAG, String.format("Replication Error on database %s, replicator %s: %s", dbName, holder.getReplicatorId(),
                               error.getMessage()), error);
      Map result = CouchbaseMapper.errorToMap(event.a());

      // The code from errorToMap is cast to Integer and unboxed. A retryable error sends no event
      // to JavaScript.
      boolean isTransientFailure = isRetryableError((Integer) result.get("code"));

      if (isTransientFailure) {
        retryReplicator(holder);
      } else {
        result.put("databaseName", dbName);
        result.put("replicatorId", holder.getReplicatorId());

        ReadableMap reactMap = ReactBridgeConverter.toWritableMap(result);
        sendEvent(CouchbaseEvent.ReplicationError, reactMap);
      }
    } else {
      Map result = CouchbaseMapper.statusToMap(event.a());
      result.put("databaseName", dbName);
      result.put("replicatorId", holder.getReplicatorId());

      ReadableMap reactMap = ReactBridgeConverter.toWritableMap(result);

      sendEvent(CouchbaseEvent.ReplicationChanged, reactMap);
      // Runs after the event is sent, so JavaScript sees the change before the handle's status or
      // any pending stop listener reacts.
      holder.onStateChanged(event.a().a());

      // Relies on statusToMap storing activityLevel as the exact IDLE string. On a match,
      // Connected overrides the Idle just set by onStateChanged, and the retry state for the
      // database is cleared.
      if ((result.get("activityLevel")).equals(q3_2.IDLE.toString())) {
        holder.setStatus(ReplicatorHandle.ReplicatorStatus.Connected);
        holder.resetRetryCount();

        removeFromPending(event.b().d0().j());
      }
    }
  }

  @Override
  public void b(Object event) {
    // Generic listener entry; casts to r3_2 and handles it like a().
    a((r3_2) event);
  }

  void addChangeListener(k1_2 db) {
    // Repeated calls for the same database name add nothing; the token is kept so
    // removeChangeListener can pass it to V1.
    if (changeListeners.get(db.M1()) == null) {
      n2_2 listenerToken = db.u(change -> onDocumentChanged((l1_2) change));
      changeListeners.put(db.M1(), listenerToken);
    }
  }

  void getReplicatorStatuses(String databaseName, Promise promise) {
    ArrayList replicatorStatuses = new ArrayList();
    synchronized (this.replicatorsByDatabase) {
      Map<String, ReplicatorHandle> dbReplicators = this.replicatorsByDatabase.get(databaseName);
      if (dbReplicators != null) {
        for (Map.Entry<String, ReplicatorHandle> entry : dbReplicators.entrySet()) {
          Map status = CouchbaseMapper.replicatorToMap(entry.getValue().getReplicator(), entry.getKey());
          replicatorStatuses.add(status);
        }
      }
    }

    // Resolves with an empty array when the database has no replicators.
    if (promise != null)
      promise.resolve(ReactBridgeConverter.toWritableArray(replicatorStatuses));
  }

  boolean isRetryableError(int errorCode) {
    // Error codes treated as transient failures that are retried
    if (errorCode == 11001 || errorCode == 11006 || errorCode == 104) {
      return true;
    }

    return false;
  }

  /**
   * Pending uses remove(Object), which drops only the first matching name, unlike
   * removeFromPending's removeIf.
   */
  void removeDatabase(String databaseName) {
    synchronized (this.replicatorsByDatabase) {
      this.replicatorsByDatabase.remove(databaseName);
    }
    synchronized (this.pendingDatabases) {
      this.pendingDatabases.remove(databaseName);
    }
  }

  void removeChangeListener(k1_2 db) {
    n2_2 listenerToken = changeListeners.get(db.M1());

    if (listenerToken == null)
      return;

    db.V1(listenerToken);
    // Forgetting the token lets addChangeListener register a new one later.
    changeListeners.remove(db.M1());
  }

  void sendEvent(CouchbaseEvent event, ReadableMap map) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(event.getEventName(), map);
  }

  void startReplication(k1_2 db, String url, String replicatorId, ReadableMap options, Boolean continuous,
                        Promise promise) {
    String dbName = db.M1();
    try {
      ReplicatorHandle holder = findReplicator(dbName, replicatorId);
      // The old handle is removed from the map and its listener token passed to J1 before S1 is
      // called, so its later events do not reach a().
      if (holder != null) {
        // Stop the replicator already registered under this id
        Map<String, ReplicatorHandle> dbReplicators = this.replicatorsByDatabase.get(dbName);
        dbReplicators.remove(replicatorId);
        holder.getReplicator().J1(holder.getListenerToken());
        holder.getReplicator().S1();
      }

      // Builds the chain URI, f4_2 endpoint, v3_2 config, then p3_2 replicator.
      URI uri = new URI(url);
      f4_2 endpoint = new f4_2(uri);
      v3_2 config = new v3_2(db, endpoint);

      configureReplicator(config, options);

      p3_2 replicator = new p3_2(config);
      // Registered before u(this), so any event a() receives can already find this handle through
      // findHolder.
      ReplicatorHandle newHolder = registerReplicator(replicator, dbName, replicatorId, options);

      n2_2 token = replicator.u(this);
      newHolder.setListenerToken(token);

      replicator.Q1(continuous);

      if (promise != null)
        promise.resolve(ReactBridgeConverter.toWritableMap(CouchbaseMapper.replicatorToMap(replicator, replicatorId)));

    } catch (URISyntaxException e) {
      Log.e(TAG, String.format("Unable to parse replication url %s", url), e);
      if (promise != null)
        promise.reject(e);
    } catch (IllegalArgumentException e) {
      Log.e(TAG, String.format("Unable to configure replication for database %s", dbName), e);
      if (promise != null)
        promise.reject(e);
    }
  }

  void stopReplication(String databaseName, Promise promise) {
    synchronized (this.replicatorsByDatabase) {
      Map<String, ReplicatorHandle> dbReplicators = this.replicatorsByDatabase.get(databaseName);
      Log.d(TAG, String.format("stopReplication : databaseName - %s, dbReplicators -  %s", databaseName, dbReplicators));
      if (dbReplicators != null) {
        // The ids resolved to the caller. For handles a (STOPPED), b (BUSY) and c (CONNECTING), it
        // resolves [b, c].
        List<String> repIds = new ArrayList<String>(dbReplicators.keySet());
        for (ReplicatorHandle holder : dbReplicators.values()) {
          if (holder.isNotConnecting()) {
            if (holder.isStopped()) {
              repIds.remove(holder.getReplicatorId());
            } else {
              holder.getReplicator().S1();
            }
            holder.setStatus(ReplicatorHandle.ReplicatorStatus.Stopped);
          } else {
            // A connecting replicator is not touched now; the listener calls S1 and sets Stopped
            // on each later non-connecting state change.
            holder.withListener(new ReplicatorHandle.StatusListener() {
              @Override
              public void onStatusChanged(ReplicatorHandle handle) {
                handle.getReplicator().S1();
                handle.setStatus(ReplicatorHandle.ReplicatorStatus.Stopped);
              }
            });
          }
        }
        if (promise != null)
          promise.resolve(ReactBridgeConverter.toWritableArray(repIds));
      } else if (promise != null) {
        // Unknown databases resolve with null instead of an empty array.
        promise.resolve(null);
      }
    }
  }
}
