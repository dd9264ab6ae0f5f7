// Stand-in for an obfuscated React Native host class that the app hands to the package. y() gives
// the host's settings, here the host itself, whose f() tells whether this is a debug build.
package com.facebook.react;

public record c0_2(boolean f) {
  public c0_2 y() {
    return this;
  }
}
