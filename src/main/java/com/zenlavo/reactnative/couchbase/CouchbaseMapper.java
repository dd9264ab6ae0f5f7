/*
 * Builds plain HashMaps for events and promises: a database change gives its database name and
 * saved ids, and a replicator status gives its activity level, or its error's code and message.
 * replicatorToMap adds the caller's id to the status map.
 */
package com.zenlavo.reactnative.couchbase;

import f4.l1_2;
import f4.p3_2;
import f4.t3_2;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns database changes and replicator statuses into mutable maps for the events and promises.
 */
class CouchbaseMapper {

  static Map documentChangeToMap(l1_2 change) {
    Map map = new HashMap();
    map.put("databaseName", change.a().M1());
    map.put("documentIDs", change.b());
    return map;
  }

  static Map statusToMap(t3_2 status) {
    Map map = new HashMap();
    map.put("activityLevel", status.a().toString());
    return map;
  }

  static Map errorToMap(t3_2 status) {
    Map map = new HashMap();
    // The int code; the test sees a refused connection arrive as "code=111.0" after bridge
    // conversion.
    map.put("code", status.c().a());
    map.put("message", status.c().getMessage());
    return map;
  }

  static Map replicatorToMap(p3_2 replicator, String replicatorId) {
    Map map = statusToMap(replicator.F0());
    map.put("replicatorId", replicatorId);
    return map;
  }
}
