// Stand-in for an obfuscated React Native host class that the app hands to the package: y() gives
// the host's settings, whose f() tells whether this is a debug build.
package com.facebook.react;

public class c0_2 {
  private final Settings settings;

  public c0_2(boolean debug) {
    settings = new Settings(debug);
  }

  public Settings y() {
    return settings;
  }

  public record Settings(boolean f) {
  }
}
