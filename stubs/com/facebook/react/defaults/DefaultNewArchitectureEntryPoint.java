// Stand-in for React Native's new-architecture switch: the new architecture is on.
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  private static boolean fabricEnabled = true;

  private DefaultNewArchitectureEntryPoint() {}

  public static boolean getFabricEnabled() { return fabricEnabled; }
}
