// Stand-in for the Samsung Pay app's SDK entry point: an in-memory wallet whose status the device's part sets.
package com.samsung.android.sdk.samsungpay.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SamsungPay extends SpaySdk {
  private static int status = SPAY_NOT_SUPPORTED;
  private static int errorReason = 0;
  private static final Map<String, String> walletInfo = new HashMap<>();

  private final Context context;

  public SamsungPay(Context context, PartnerInfo partnerInfo) {
    this.context = context;
  }

  /** Device side: the wallet's status and, when not ready, the reason. */
  public static void setStatus(int newStatus, int reason) {
    status = newStatus;
    errorReason = reason;
  }

  /** Device side: a value the wallet reports from getWalletInfo. */
  public static void putWalletInfo(String key, String value) {
    walletInfo.put(key, value);
  }

  public void getSamsungPayStatus(StatusListener listener) {
    Bundle bundle = new Bundle();
    if (errorReason != 0) {
      bundle.putInt(EXTRA_ERROR_REASON, errorReason);
    }
    listener.onSuccess(status, bundle);
  }

  public void getWalletInfo(List<String> keys, StatusListener listener) {
    if (status != SPAY_READY) {
      listener.onFail(-1, new Bundle());
      return;
    }
    Bundle bundle = new Bundle();
    for (String key : keys) {
      bundle.putString(key, walletInfo.get(key));
    }
    listener.onSuccess(status, bundle);
  }

  public void activateSamsungPay() {
    startWallet("com.samsung.android.spay.ACTIVATE");
  }

  public void goToUpdatePage() {
    startWallet("com.samsung.android.spay.UPDATE");
  }

  private void startWallet(String action) {
    context.startActivity(new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }
}
