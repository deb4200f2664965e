// Stand-in for the Samsung Pay SDK's AddCardInfo.
package com.samsung.android.sdk.samsungpay.v2.card;

import android.os.Bundle;

public class AddCardInfo {
  final Bundle cardDetail;

  public AddCardInfo(String cardType, String tokenizationProvider, Bundle cardDetail) {
    this.cardDetail = cardDetail;
  }
}
