// Stand-in for the obfuscated replication library's replicator status: activity level and error,
// or null.
package f4;

public record t3_2(q3_2 a, h1_2 c) {
}
