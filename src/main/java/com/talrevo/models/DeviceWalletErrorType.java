/*
 * Lists the wallet error kinds, each with a numeric code and a fixed message that
 * DeviceWalletError copies. UnknownError has no case of its own and falls to the defaults: code -1
 * and the generic message.
 */
package com.talrevo.models;

public enum DeviceWalletErrorType {
  UnknownError,
  NotSupported,
  InvalidCardPushed,
  InvalidTokenization,
  MissingTokenization,
  DidFinishAddingFailure,
  NeedAdditionalSetup,
  NeedWalletAppUpdate;

  public int getCode() {
    // These codes become promise rejection codes through DeviceWalletError; no constant maps to 4
    // or 5, and a new constant needs a case in both switches or it gets the defaults.
    switch(this) {
      case NotSupported:
        return 0;
      case InvalidCardPushed:
        return 1;
      case InvalidTokenization:
        return 2;
      case MissingTokenization:
        return 3;
      case DidFinishAddingFailure:
        return 6;
      case NeedAdditionalSetup:
        return 7;
      case NeedWalletAppUpdate:
        return 8;
      default:
        return -1;
    }
  }

  public String getMessage() {
    switch(this) {
      case NotSupported:
        return "DeviceWalletSDK - adding cards is not supported on this device";
      case InvalidCardPushed:
        return "DeviceWalletSDK - when reading the pushed card, a required property was not provided";
      case InvalidTokenization:
        return "DeviceWalletSDK - initializeOemTokenization returned invalid data";
      case MissingTokenization:
        return "DeviceWalletSDK - attempted to push card with no prior tokenization data";
      case DidFinishAddingFailure:
        return "DeviceWalletSDK - didFinishAdding failed, check device logs";
      case NeedAdditionalSetup:
        return "DeviceWalletSDK - additional setup is needed in the wallet app";
      case NeedWalletAppUpdate:
        return "DeviceWalletSDK - the wallet app requires an update before continuing";
      default:
        return "DeviceWalletSDK - an unknown error has occurred";
    }
  }
}
