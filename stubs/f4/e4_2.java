// Stand-in for the obfuscated replication library's session authenticator.
package f4;

public record e4_2(String sessionId) {
}
