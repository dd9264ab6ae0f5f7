// Stand-in for the obfuscated replication library's replicator activity level.
package f4;

public enum q3_2 {
  STOPPED,
  OFFLINE,
  CONNECTING,
  IDLE,
  BUSY
}
