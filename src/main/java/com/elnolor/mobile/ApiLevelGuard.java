/*
 * Holds one static method whose body is empty, so calling it does nothing.
 */
package com.elnolor.mobile;

public abstract class ApiLevelGuard {
  public static void markSdkCheck() {}
}
