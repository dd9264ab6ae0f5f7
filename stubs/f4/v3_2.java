// Stand-in for the obfuscated replication library's replicator configuration.
package f4;

import java.util.List;

public class v3_2 {
  private final k1_2 database;
  final f4_2 endpoint;
  boolean continuous;
  y3_2 type = y3_2.PUSH_AND_PULL;
  w3_2 resolver;
  List<?> channels;
  e4_2 authenticator;

  public v3_2(k1_2 database, f4_2 endpoint) {
    this.database = database;
    this.endpoint = endpoint;
  }

  public void A(w3_2 resolver) {
    this.resolver = resolver;
  }

  public void B(boolean continuous) {
    this.continuous = continuous;
  }

  public void C(y3_2 type) {
    this.type = type;
  }

  public void y(e4_2 authenticator) {
    this.authenticator = authenticator;
  }

  public void z(List<?> channels) {
    this.channels = channels;
  }

  public k1_2 j() {
    return database;
  }

  public Object q() {
    return endpoint;
  }
}
