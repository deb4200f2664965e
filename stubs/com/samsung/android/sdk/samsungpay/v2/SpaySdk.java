// Stand-in for the Samsung Pay SDK's SpaySdk constants.
package com.samsung.android.sdk.samsungpay.v2;

public class SpaySdk {
  public static final int SPAY_NOT_SUPPORTED = 0;
  public static final int SPAY_NOT_READY = 1;
  public static final int SPAY_READY = 2;
  public static final String EXTRA_ERROR_REASON = "errorReason";
  public static final int ERROR_SPAY_SETUP_NOT_COMPLETED = -356;
  public static final int ERROR_SPAY_APP_NEED_TO_UPDATE = -357;

  /**
   * Only APP2APP here; the Samsung SDK lists more service types.
   */
  public enum ServiceType {
    APP2APP
  }
}
