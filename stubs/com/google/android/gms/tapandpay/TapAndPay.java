// Stand-in for Google Pay's TapAndPay entry point and constants.
package com.google.android.gms.tapandpay;

import android.content.Context;

public final class TapAndPay {
  public static final int TOKEN_PROVIDER_AMEX = 2;
  public static final int TOKEN_PROVIDER_MASTERCARD = 3;
  public static final int TOKEN_PROVIDER_VISA = 4;
  public static final int TOKEN_PROVIDER_DISCOVER = 5;
  public static final int CARD_NETWORK_AMEX = 1;
  public static final int CARD_NETWORK_DISCOVER = 2;
  public static final int CARD_NETWORK_MASTERCARD = 3;
  public static final int CARD_NETWORK_VISA = 4;
  public static final int TOKEN_STATE_UNTOKENIZED = 1;
  public static final int TOKEN_STATE_PENDING = 2;
  public static final int TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION = 3;
  public static final int TOKEN_STATE_SUSPENDED = 4;
  public static final int TOKEN_STATE_ACTIVE = 5;
  public static final String EXTRA_ISSUER_TOKEN_ID = "extra_issuer_token_id";
  public static final String ACTION_PUSH_TOKENIZE = "com.google.android.gms.tapandpay.PUSH_TOKENIZE";

  public interface DataChangedListener {
    void onDataChanged();
  }

  /**
   * The context is ignored, and every client returned shares the static wallet state in
   * TapAndPayClient.
   */
  public static TapAndPayClient getClient(Context context) {
    return new TapAndPayClient();
  }
}
