package com.zenlavo.reactnative.couchbase;

/**
 * Events sent to JavaScript; each is listened for under its own name.
 */
enum CouchbaseEvent {
  DocumentChanged,
  ReplicationChanged,
  ReplicationError;

  /**
   * JavaScript listens under the constant's name, so renaming a constant renames its event.
   */
  String getEventName() {
    return name();
  }
}
