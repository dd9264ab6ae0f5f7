// Stand-in for the obfuscated replication library's replicator change listener.
package f4;

public interface s3_2 {
  void a(r3_2 change);

  void b(Object change);
}
