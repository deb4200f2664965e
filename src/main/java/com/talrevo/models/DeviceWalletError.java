/*
 * Unchecked exception carrying a numeric code and message taken from a DeviceWalletErrorType;
 * getErrorCode gives the code as a decimal string, so -1 becomes "-1".
 */
package com.talrevo.models;

import com.sybetra.mpp.MppError;

public class DeviceWalletError extends RuntimeException {
  private int errorCode;
  
  public DeviceWalletError(DeviceWalletErrorType type) {
    super(type.getMessage());
    errorCode = type.getCode();
  }

  public DeviceWalletError(DeviceWalletErrorType type, Throwable e) {
    super(type.getMessage(), e);
    errorCode = type.getCode();
  }

  public DeviceWalletError(DeviceWalletErrorType type, MppError e) {
    // The cause is a new Throwable holding only the MppError's message.
    super(type.getMessage(), new Throwable(e.getMessage()));
    errorCode = type.getCode();
  }

  public String getErrorCode() {
    return String.format("%d", errorCode);
  }
}
