// Stand-in for the obfuscated replication library's replicator change: the replicator, and its
// status when asked.
package f4;

public record r3_2(p3_2 b) {
  public t3_2 a() {
    return b.F0();
  }
}
