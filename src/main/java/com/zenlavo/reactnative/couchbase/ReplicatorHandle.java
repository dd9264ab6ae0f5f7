/*
 * Wraps one p3_2 replicator with the id, options, retry count and ReplicatorStatus that
 * ReplicatorManager reads and sets. onStateChanged turns q3_2 activity levels into statuses.
 * Whenever the replicator's live state is not CONNECTING, it notifies the StatusListener given to
 * withListener, which lets a stop wait until connecting ends.
 */
package com.zenlavo.reactnative.couchbase;

import com.facebook.react.bridge.ReadableMap;

import f4.f4_2;
import f4.k1_2;
import f4.n2_2;
import f4.p3_2;
import f4.q3_2;

class ReplicatorHandle {
  private p3_2 replicator;
  private String replicatorId;
  private n2_2 listenerToken;
  /**
   * Counts retryable failures. ReplicatorManager compares it with its limit and sets it back to
   * zero when it schedules a timed retry or the replicator reports IDLE.
   */
  private int retryCount;
  private ReplicatorStatus status = ReplicatorStatus.Unknown;
  private StatusListener listener;
  private ReadableMap options;
  private boolean continuous;

  k1_2 getDatabase() {
    return replicator.d0().j();
  }

  public boolean getContinuous() {
    return continuous;
  }

  String getDatabaseName() {
    return getDatabase().M1();
  }

  ReadableMap getOptions() {
    return options;
  }

  n2_2 getListenerToken() {
    return listenerToken;
  }

  p3_2 getReplicator() {
    return replicator;
  }

  String getReplicatorId() {
    return replicatorId;
  }

  ReplicatorStatus getStatus() {
    return status;
  }

  String getUrl() {
    return ((f4_2) replicator.d0().q()).a().toString();
  }

  void incrementRetryCount() {
    retryCount++;
  }

  boolean isNotConnecting() {
    return replicator.F0().a() != q3_2.CONNECTING;
  }

  boolean isStopped() {
    return replicator.F0().a() == q3_2.STOPPED;
  }

  void resetRetryCount() {
    retryCount = 0;
  }

  void setListenerToken(n2_2 listenerToken) {
    this.listenerToken = listenerToken;
  }

  ReplicatorHandle withListener(StatusListener listener) {
    this.listener = listener;

    return this;
  }

  ReplicatorHandle(p3_2 replicator, String id, ReadableMap options) {
    this.replicator = replicator;
    this.replicatorId = id;
    this.options = options;
  }

  enum ReplicatorStatus {
    Unknown,
    Connecting,
    Busy,
    Idle,
    Offline,
    Connected,

    Stopped,

    Failed
  }

  void setStatus(ReplicatorStatus status) {
    this.status = status;
  }

  int getRetryCount() {
    return retryCount;
  }

  /**
   * Only CONNECTING, IDLE, BUSY and OFFLINE change the status; any other state, such as STOPPED,
   * leaves it as it was.
   */
  void onStateChanged(q3_2 state) {
    if (state.equals(q3_2.CONNECTING)) {
      this.setStatus(ReplicatorStatus.Connecting);
    } else if (state.equals(q3_2.IDLE)) {
      this.setStatus(ReplicatorStatus.Idle);
    } else if (state.equals(q3_2.BUSY)) {
      this.setStatus(ReplicatorStatus.Busy);
    } else if (state.equals(q3_2.OFFLINE)) {
      this.setStatus(ReplicatorStatus.Offline);
    }

    // Checks the replicator's current state through F0(), not the argument, and fires on every
    // such change, not just the first.
    if (isNotConnecting()) {
      if (listener != null) {
        listener.onStatusChanged(this);
      }
    }
  }

  interface StatusListener {
    void onStatusChanged(ReplicatorHandle handle);
  }
}
