// Stand-in for the obfuscated replication library's error: a message with an int code.
package f4;

public class h1_2 extends Exception {
  private final int code;

  h1_2(int code, String message) {
    super(message);
    this.code = code;
  }

  public int a() {
    return code;
  }
}
