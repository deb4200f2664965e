/*
 * Wraps a React Native Promise so it is settled once: the first resolve or reject sets finished,
 * and any later call returns without touching the promise.
 */
package com.talrevo.models;

import com.facebook.react.bridge.Promise;

public class RNPromise {
  private Promise promise;

  private Boolean finished = false;

  public RNPromise(Promise _promise) {
    promise = _promise;
  }

  public void callSuccessWith(Object result) {
    if (finished) {
      return;
    }
    finished = true;
    promise.resolve(result);
  }

  public void callFailureWith(DeviceWalletErrorType type) {
    if (finished) {
      return;
    }
    finished = true;
    DeviceWalletError error = new DeviceWalletError(type);
    // Rejects with the code string, the type's message and the error itself.
    promise.reject(error.getErrorCode(), error.getMessage(), error);
  }

  public void callFailureWith(DeviceWalletError error) {
    if (finished) {
      return;
    }
    finished = true;
    promise.reject(error.getErrorCode(), error.getMessage(), error);
  }
}
