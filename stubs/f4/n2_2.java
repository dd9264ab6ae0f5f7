// Stand-in for the obfuscated replication library's listener token: it holds the listener it removes.
package f4;

public record n2_2(Object a) {
}
