// Stand-in for React Native's Promise.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);
  void reject(String code, String message, Throwable throwable);
  void reject(String message, Throwable throwable);
}
