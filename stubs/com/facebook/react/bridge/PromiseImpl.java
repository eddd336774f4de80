// Stand-in for React Native's bridge type: the JavaScript side's promise, recording how it settled.
package com.facebook.react.bridge;

/**
 * This records the first outcome as text, whereas React Native's PromiseImpl calls the resolve or
 * reject callback it was built with.
 */
public final class PromiseImpl implements Promise {
  private volatile String settlement;

  public boolean isSettled() { return settlement != null; }

  @Override public String toString() { return settlement == null ? "pending" : settlement; }

  private synchronized void settle(String text) { if (settlement == null) settlement = text; }

  @Override public void resolve(Object value) { settle("resolved " + Arguments.toJson(value)); }
  @Override public void reject(String code, String message) { reject(code, message, null); }
  @Override public void reject(String code, Throwable throwable) { reject(code, throwable.getMessage(), throwable); }
  @Override public void reject(String code, String message, Throwable throwable) {
    settle("rejected " + code + ": " + message + (throwable == null ? "" : " (" + throwable + ")"));
  }
}
