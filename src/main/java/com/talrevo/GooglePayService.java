/*
 * Google Pay implementation of ProvisioningService, calling the MeaPushProvisioning GooglePay API.
 * The constructor sets availability: the wallet app must be installed and enabled, and an activity
 * must be given. After that, an asynchronous TapAndPay getActiveWalletId call sets _available to
 * whether it succeeded, so isAvailable reads false until that task finishes. getCardPushStatus
 * turns the card's token state into a ServiceStatus, and pushCard reports its result through the
 * caller's RNPromise.
 */
package com.talrevo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.tapandpay.TapAndPay;
import com.sybetra.mpp.GooglePayTokenInfo;
import com.sybetra.mpp.GooglePayTokenListener;
import com.sybetra.mpp.GooglePayTokenState;
import com.sybetra.mpp.MeaPushProvisioning;
import com.sybetra.mpp.MppError;
import com.sybetra.mpp.MppException;
import com.sybetra.mpp.MppPaymentNetwork;
import com.sybetra.mpp.MppPushCardToGooglePayListener;
import com.talrevo.logging.DWLog;
import com.talrevo.models.DeviceWalletError;
import com.talrevo.models.DeviceWalletErrorType;
import com.talrevo.models.RNPromise;
import com.talrevo.models.ServiceStatus;
import com.talrevo.models.ServiceStatusListener;
import com.talrevo.models.ZilchCard;

public class GooglePayService implements ProvisioningService {

  public boolean _available = false;
  private static String tag = GooglePayService.class.getSimpleName();

  public GooglePayService(
      Context context,
      Activity activity
  ) {
    try {
      // A NameNotFoundException from this lookup goes to the catch below, which logs the app as
      // not installed.
      ApplicationInfo gPay = context.getPackageManager().getApplicationInfo("com.google.android.apps.walletnfcrel", 0);
      Boolean gPayActive = gPay.enabled;
      if (!gPayActive)
      {
        DWLog.shared().i(tag, "constructor", "Google Pay app is installed but is disabled");
        _available = false;
        return;
      }

      if (activity == null) {
        DWLog.shared().i(tag, "constructor", "The provided app activity is null");
        _available = false;
        return;
      }

      // This is to trigger the test on gpay service by using tapAndPay to test the connection
      // Although we're not interested in adding to the wallet here but only testing if the service is available to the sdk
      TapAndPay.getClient(activity)
        .getActiveWalletId().addOnCompleteListener(task -> {
          // isSuccessful is also false for failed and cancelled tasks, so the failure and cancel
          // listeners below only repeat the false value and add logging.
          _available = task.isSuccessful();

          if (_available) {
            DWLog.shared().i(tag, "constructor - getActiveWalletId", "Google Pay has active wallet id");
          } else {
            DWLog.shared().i(tag, "constructor - getActiveWalletId", "Google Pay does not have an active wallet id");
          }
        })
        .addOnFailureListener(e -> {
          _available = false;
          DWLog.shared().e(tag,"constructor - getActiveWalletId", e.getMessage());
        })
        .addOnCanceledListener(() -> {
          _available = false;
          DWLog.shared().i(tag, "constructor - getActiveWalletId", "cancelled check");
        });
    } catch (PackageManager.NameNotFoundException e) {
      DWLog.shared().e(tag, "constructor", "Google Pay app is not installed " + e.getMessage());
      _available = false;
    } catch (Exception e) {
      // Any other exception is only logged, so _available keeps its current value.
      DWLog.shared().e(tag, "constructor", "GooglePayService failed " + e.getMessage());
    }
  }

  @Override
  public Boolean isAvailable() {
    return _available;
  }

  private static String issuerName = "Example Issuer";

  @Override
  public Boolean isDefault(Context context) {
    try {
      // A library error counts as not default instead of being passed on.
      return MeaPushProvisioning.GooglePay.isDefaultPaymentApplication(context);
    } catch (MppException e) {
      e.printStackTrace();
      return false;
    }
  }

  @Override
  public void openWalletApp(Context context, Activity activity) {
    // Only the activity is used; context is ignored.
    MeaPushProvisioning.GooglePay.sendUserToGooglePay(activity);
  }

  @Override
  public void getCardPushStatus(
      ZilchCard card,
      ServiceStatusListener listener,
      Context context,
      Activity activity
  ) {
    try {
      // The library is initialised on first use, so this check also works when loadConfig has not
      // run.
      if (MeaPushProvisioning.isInitialized() == false) {
        DWLog.shared().i(tag, "getCardPushStatus", "Initialising MeaPushProvisioning...");
        MeaPushProvisioning.initialize(context);
      }

      MeaPushProvisioning.GooglePay.checkWalletForCardToken(
          card.getSybetraCardParams(),
          new GooglePayTokenListener() {
            @Override
            public void onSuccess(GooglePayTokenInfo tokenInfo) {
              DWLog.shared().i(
                  tag,
                  "getCardPushStatus - checkWalletForCardToken onSuccess",
                  "token is available with state " + tokenInfo.getTokenState());

              GooglePayTokenState tokenState = tokenInfo.getTokenState();
              // The first flag says whether the card counts as pushed, and the second whether the
              // token was not found. NOT_FOUND gives (false, true), UNTOKENIZED gives (false,
              // false), and any other state gives (true, false).
              ServiceStatus status = new ServiceStatus(
                  tokenState != GooglePayTokenState.TOKEN_STATE_NOT_FOUND &&
                      tokenState != GooglePayTokenState.TOKEN_STATE_UNTOKENIZED,
                  tokenState == GooglePayTokenState.TOKEN_STATE_NOT_FOUND
              );
              listener.onSuccess(status);
            }

            @Override
            public void onFailure(MppError error) {
              DWLog.shared().e(
                  tag,
                  "getCardPushStatus - checkWalletForCardToken onFailure",
                  error.toString());

              // A library failure still goes through onSuccess, as not pushed, with the second
              // flag true only for error code 702. As a result, the module's Google onFailure path
              // is reached only through the MppException below.
              ServiceStatus status = new ServiceStatus(false, error.getCode() == 702);
              listener.onSuccess(status);
            }
          });
    } catch (MppException e) {
      DWLog.shared().e(tag, "getCardPushStatus", e.toString());

      // A synchronous MppException is the only case that reaches the listener's onFailure, wrapped
      // as UnknownError.
      listener.onFailure(new DeviceWalletError(DeviceWalletErrorType.UnknownError, e));
      e.printStackTrace();
    }
  }

  @Override
  public void pushCard(
      ZilchCard card,
      RNPromise rnPromise,
      Context context,
      Activity activity
  ) {
    try {
      // The library gets the card params, the fixed issuerName, the card's user address and the
      // activity.
      MeaPushProvisioning.GooglePay.pushCard(
          card.getSybetraCardParams(),
          issuerName,
          card.getUserAddress(),
          activity,
          new MppPushCardToGooglePayListener() {
            @Override
            public void onSuccess(
                String tokenReferenceId,
                String cardLastFour,
                MppPaymentNetwork mppPaymentNetwork
            ) {
              DWLog.shared().i(
                  tag,
                  "pushCard - onSuccess",
                  "Successfully pushed card ending in " + cardLastFour);

              // The promise resolves with true; the token reference id and payment network are not
              // returned.
              rnPromise.callSuccessWith(true);
            }

            @Override
            public void onFailure(MppError error) {
              DWLog.shared().e(tag, "pushCard - onFailure", error.toString());
              // Asynchronous failures and synchronous exceptions both reject with
              // DidFinishAddingFailure, carrying the library error.
              rnPromise.callFailureWith(new DeviceWalletError(
                  DeviceWalletErrorType.DidFinishAddingFailure,
                  error
              ));
            }
          });
    } catch (MppException e) {
      DWLog.shared().e(tag, "pushCard", e.toString());
      rnPromise.callFailureWith(new DeviceWalletError(
        DeviceWalletErrorType.DidFinishAddingFailure,
        e
      ));
      e.printStackTrace();
    }
  }
}
