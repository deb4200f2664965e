/*
 * Callback pair: a ServiceStatus on success, or a DeviceWalletError on failure.
 */
package com.talrevo.models;

public interface ServiceStatusListener {
  public void onSuccess(ServiceStatus serviceStatus);
  public void onFailure(DeviceWalletError error);
}
