package com.zenlavo.reactnative.couchbase;

import f4.w3_2;

/**
 * Resolves a replication conflict by keeping the server's (remote) version of the document.
 */
class ReplicationConflictResolver implements w3_2 {

  /**
   * Always keeps the remote version; keepsTheServersVersionOfAConflict relies on this.
   */
  @Override
  public String a(String documentId, String localDocument, String remoteDocument) {
    return remoteDocument;
  }
}
