// Stand-in for the obfuscated replication library's replicator type.
package f4;

public enum y3_2 {
  PUSH,
  PULL,
  PUSH_AND_PULL
}
