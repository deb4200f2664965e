/*
 * Wallet providers; stringValue gives the lowercase key used in availability lists and maps.
 */
package com.talrevo.models;

public enum WalletService {
  Google,
  Samsung;

  public String stringValue() {
    switch(this) {
      case Google:
        return "google";
      case Samsung:
        return "samsung";
      default:
        throw new DeviceWalletError(DeviceWalletErrorType.UnknownError);
    }
  }
}
