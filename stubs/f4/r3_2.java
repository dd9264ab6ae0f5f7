// Stand-in for the obfuscated replication library's replicator change: its status and replicator.
package f4;

public record r3_2(t3_2 a, p3_2 b) {
}
