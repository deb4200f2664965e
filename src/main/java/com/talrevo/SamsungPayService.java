/*
 * Wraps the Samsung Pay SDK and a push-provisioning library so callers can ask whether Samsung Pay
 * is usable, whether a card from the configured issuer is already in it, and can push a card into
 * it. The constructor starts an asynchronous status query whose callback sets _available, so
 * isAvailable reports false until that callback has run. getCardPushStatus checks readiness and
 * then lists cards, storing the first matching card id in activeCardToken, which openWalletApp
 * later uses to deep-link straight to that card. pushCard chains a wallet-info lookup,
 * tokenization-data generation and an addCard call, and each failing step settles the promise.
 * Every SDK call builds a fresh SamsungPay or CardManager from the same partner info.
 */
package com.talrevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.cardemulation.CardEmulation;
import android.os.Bundle;

import com.sybetra.mpp.MeaPushProvisioning;
import com.sybetra.mpp.MppBillingAddress;
import com.sybetra.mpp.MppError;
import com.sybetra.mpp.MppGetOemTokenizationDataListener;
import com.sybetra.mpp.MppPaymentNetwork;
import com.talrevo.logging.DWLog;
import com.talrevo.models.DeviceWalletError;
import com.talrevo.models.DeviceWalletErrorType;
import com.talrevo.models.RNPromise;
import com.talrevo.models.ServiceStatus;
import com.talrevo.models.ServiceStatusListener;
import com.talrevo.models.ZilchCard;
import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;
import com.samsung.android.sdk.samsungpay.v2.SamsungPay;
import com.samsung.android.sdk.samsungpay.v2.SpaySdk;
import com.samsung.android.sdk.samsungpay.v2.StatusListener;
import com.samsung.android.sdk.samsungpay.v2.card.AddCardInfo;
import com.samsung.android.sdk.samsungpay.v2.card.AddCardListener;
import com.samsung.android.sdk.samsungpay.v2.card.Card;
import com.samsung.android.sdk.samsungpay.v2.card.CardManager;
import com.samsung.android.sdk.samsungpay.v2.card.GetCardListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SamsungPayService implements ProvisioningService {

  /**
   * Starts false and becomes true only when the constructor's status callback reports support; an
   * exception during construction also leaves it false.
   */
  public boolean _available = false;
  private static String tag = "SamsungPayService";
  /**
   * Used twice in checkForMatchingCard: sent as the getAllCards filter and compared
   * case-insensitively with each returned card's issuerName.
   */
  private static String issuerName = "exampleissuer";
  /**
   * Sent as the partner service id in every PartnerInfo that createPartnerInfo builds.
   */
  private static String serviceId = "YOUR_SAMSUNG_PAY_SERVICE_ID";
  // Samsung Pay's HCE service, checked as the default NFC payment handler
  private static String packageName = "com.samsung.android.spayfw";
  private static String className = "com.samsung.android.spayfw.core.hce.SPayHCEService";
  private static String openCardLink = "samsungpay://launch?action=selectcard&tokenId=%s";
  /**
   * Written only by checkForMatchingCard and reset to null when no card matches or the lookup
   * fails; its value reflects the latest getCardPushStatus call.
   */
  private String activeCardToken = null;
  private static final Map<Integer, String> SAMSUNG_ERROR_CODES;

  static {
    // Maps SDK error reasons to readable text for logging only; a reason missing from the map is
    // logged with a null message.
    Map<Integer, String> aMap = new HashMap<>();
    aMap.put(-350, "Device is not a Samsung device");
    aMap.put(-351, "Samsung Pay application is not on the device.");
    aMap.put(-356, "Samsung Pay setup is not completed.");
    aMap.put(-357, "Samsung Pay should be updated");
    SAMSUNG_ERROR_CODES = Collections.unmodifiableMap(aMap);
  }

  /**
   * Returns before the status callback fires, so availability is not yet known when construction
   * finishes.
   */
  public SamsungPayService(Context context, Activity currentActivity) {
    try {
      SamsungPay server = createInstance(context);
      StatusListener statusListener = createInitializationStatusListener();
      server.getSamsungPayStatus(statusListener);
    } catch (Exception e) {
      // Only exceptions thrown synchronously land here; errors the SDK reports asynchronously go
      // to the listener's onFail.
      _available = false;
      DWLog.shared().e(tag, "constructor", "SamsungPayService failed " + e.getMessage());
    }
  }

  @Override
  public Boolean isAvailable() {
    return _available;
  }

  @Override
  public Boolean isDefault(Context context) {
    // Returns true only when Samsung Pay's HCE service is the default handler for the payment
    // category; a missing NFC manager or adapter gives false instead of throwing.
    NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
    if (manager == null) {
      DWLog.shared().e(tag, "isDefault", "NfcManager is null, SamsungPayService should not be available");
      return false;
    }
    NfcAdapter adapter = manager.getDefaultAdapter();
    if (adapter == null) {
      DWLog.shared().e(tag, "isDefault", "NfcAdapter is null, SamsungPayService should not be available");
      return false;
    }
    CardEmulation currentEmulation = CardEmulation.getInstance(adapter);
    return currentEmulation.isDefaultServiceForCategory(new ComponentName(packageName, className), CardEmulation.CATEGORY_PAYMENT);
  }

  @Override
  public void openWalletApp(Context context, Activity currentActivity) {
    // Tries the deep link to the known card first and falls back to plain app launch if it fails
    // or no card is known.
    if (activeCardToken != null) {
      DWLog.shared().i(tag, "openWalletApp", "attempting to open Samsung Pay to a given card...");
      Boolean openedToCard = openSamsungPayAppToCard(activeCardToken, context, currentActivity);
      if (!openedToCard) {
        DWLog.shared().i(tag, "openWalletApp", "failed to open Samsung Pay to the given card, opening the app without a card...");
        openSamsungPayApp(context);
      }
    } else {
      DWLog.shared().i(tag, "openWalletApp", "no card available, opening the app without a card...");
      openSamsungPayApp(context);
    }
  }

  /**
   * Returns true once startActivity returns without throwing; returns false when the own package
   * name is null or when any exception occurs, for example when no activity handles the link.
   */
  private Boolean openSamsungPayAppToCard(String token, Context context, Activity currentActivity) {
    try {
      String uri = String.format(openCardLink, token);
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri).normalizeScheme());
      ComponentName componentName = intent.resolveActivity(context.getPackageManager());
      // An empty string when nothing resolves the link, so the package comparison below treats the
      // target as a foreign package.
      String activityPackageName = componentName != null ? componentName.getPackageName() : "";
      String selfPackageName = context.getPackageName();
      if (selfPackageName != null) {
        // NEW_TASK is added when launching from a non-Activity Context, where Android requires it,
        // and when the target is another app, so it opens in its own task.
        if (currentActivity == null || !selfPackageName.equals(activityPackageName)) {
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (currentActivity != null) {
          currentActivity.startActivity(intent);
        } else {
          context.startActivity(intent);
        }
        DWLog.shared().i(tag, "openSamsungPayAppToCard", String.format("opened to card"));
        return true;
      }
      DWLog.shared().i(tag, "openSamsungPayAppToCard", "selfPackageName was unexpectedly null");
      return false;
    } catch (Exception e) {
      DWLog.shared().i(tag, "openSamsungPayAppToCard", String.format("failed to open to card due to %s", e.getMessage()));
      return false;
    }
  }

  private void openSamsungPayApp(Context context) {
    // Uses a new SDK instance, and no result or error is passed back to the caller.
    createInstance(context).activateSamsungPay();
  }

  @Override
  public void getCardPushStatus(ZilchCard card, ServiceStatusListener listener, Context context, Activity currentActivity) {
    // Each branch of the status callbacks ends with exactly one call to listener, either directly
    // or through checkForMatchingCard.
    SamsungPay server = createInstance(context);
    StatusListener statusListener = new StatusListener() {
      @Override
      public void onSuccess(int status, Bundle bundle) {
        if (status == SpaySdk.SPAY_READY) {
          DWLog.shared().i(tag, "getCardPushStatus - onSuccess", "ready, checking for matches...");
          // The card list is queried only when the SDK reports ready; the listener is then
          // answered from the card lookup.
          checkForMatchingCard(context, card, listener);
        } else if (status == SpaySdk.SPAY_NOT_READY) {
          Integer errorReason = bundle.getInt(SpaySdk.EXTRA_ERROR_REASON);
          DWLog.shared().e(tag, "getCardPushStatus - onSuccess", String.format("not ready due to %d", errorReason));
          if (errorReason == SpaySdk.ERROR_SPAY_SETUP_NOT_COMPLETED) {
            String title = "You need to open Samsung Pay";
            String message = "There's an action you need to complete in the app first...";
            String buttonText = "Open Samsung Pay";
            // The button reuses the same server instance that performed the status check.
            DialogInterface.OnClickListener onClickListener = (dialog, which) -> server.activateSamsungPay();
            // The dialog is shown and the failure is reported at once, without waiting for the
            // user's choice; currentActivity must be a live Activity for the dialog.
            showActionRequiredAlert(title, message, buttonText, onClickListener, currentActivity);
            DeviceWalletError error = new DeviceWalletError(DeviceWalletErrorType.NeedAdditionalSetup);
            listener.onFailure(error);
          } else if (errorReason == SpaySdk.ERROR_SPAY_APP_NEED_TO_UPDATE) {
            String title = "You need to update Samsung Pay";
            String message = "Before continuing, you must update the Samsung Pay app";
            String buttonText = "Update Samsung Pay";
            DialogInterface.OnClickListener onClickListener = (dialog, which) -> server.goToUpdatePage();
            showActionRequiredAlert(title, message, buttonText, onClickListener, currentActivity);
            DeviceWalletError error = new DeviceWalletError(DeviceWalletErrorType.NeedWalletAppUpdate);
            listener.onFailure(error);
          } else {
            // Any other not-ready reason is reported as NotSupported.
            DeviceWalletError error = new DeviceWalletError(DeviceWalletErrorType.NotSupported);
            listener.onFailure(error);
          }
        } else {
          // Statuses other than ready and not ready, such as SPAY_NOT_SUPPORTED, end up here as
          // UnknownError.
          DWLog.shared().e(tag, "getCardPushStatus - onSuccess", "unexpected result");
          DeviceWalletError error = new DeviceWalletError(DeviceWalletErrorType.UnknownError);
          listener.onFailure(error);
        }
      }

      @Override
      public void onFail(int errorCode, Bundle bundle) {
        DWLog.shared().e(tag, "getCardPushStatus - onFail", "check failed");
        // Every errorCode is mapped to NotSupported.
        DeviceWalletError error = new DeviceWalletError(DeviceWalletErrorType.NotSupported);
        listener.onFailure(error);
      }
    };
    server.getSamsungPayStatus(statusListener);
  }

  @Override
  public void pushCard(ZilchCard card, RNPromise promise, Context context, Activity currentActivity) {
    SamsungPay server = createInstance(context);
    // The same keys are read back from the returned bundle in generateTokenizationDataForPush, so
    // the two lists must stay in step.
    ArrayList<String> fields = new ArrayList<>();
    fields.add("walletDMId");
    fields.add("deviceId");
    StatusListener infoListener = new StatusListener() {
        @Override
        public void onSuccess(int status, Bundle bundle) {
          DWLog.shared().i(tag, "pushCard - getWalletInfo onSuccess", "successful");
          generateTokenizationDataForPush(card, bundle, promise, currentActivity, context);
        }

        @Override
        public void onFail(int errorCode, Bundle bundle) {
          DWLog.shared().e(tag, "pushCard - getWalletInfo onFail", "failed");
          promise.callFailureWith(DeviceWalletErrorType.DidFinishAddingFailure);
        }
      };
    // On success the chain continues into tokenization; on failure the promise is rejected with
    // DidFinishAddingFailure.
    server.getWalletInfo(fields, infoListener);
  }

  private void generateTokenizationDataForPush(ZilchCard card, Bundle bundle, RNPromise promise, Activity currentActivity, Context context) {
    // Bundle.getString returns null for a missing key, and that null is passed on unchanged to the
    // provisioning call.
    String walletDMId = bundle.getString("walletDMId");
    String deviceId = bundle.getString("deviceId");
    MppGetOemTokenizationDataListener listener = new MppGetOemTokenizationDataListener() {
      @Override
      public void onSuccess(String provisionPayload, String lastFourDigits, MppPaymentNetwork mppPaymentNetwork, MppBillingAddress mppBillingAddress, List<String> tokenReferenceIds) {
        DWLog.shared().i(tag, "generateTokenizationDataForPush - onSuccess", "returned data successfully");
        // Only the provision payload is used; the last four digits, network, billing address and
        // token references are ignored.
        addCardToSamsungPay(provisionPayload, promise, context);
      }

      @Override
      public void onFailure(MppError mppError) {
        DWLog.shared().e(tag, "generateTokenizationDataForPush - onFailure", mppError.toString());
        // The library error is attached to the rejection so callers can inspect it.
        promise.callFailureWith(new DeviceWalletError(DeviceWalletErrorType.DidFinishAddingFailure, mppError));
      }
    };
    MeaPushProvisioning.getSamsungPayTokenizationData(card.getSybetraCardParams(), walletDMId, deviceId, context, listener);
  }

  private void addCardToSamsungPay(String provisionPayload, RNPromise promise, Context context) {
    Bundle cardBundle = new Bundle();
    // The payload goes under the "provisionPayload" key of the card bundle handed to AddCardInfo.
    cardBundle.putString("provisionPayload", provisionPayload);

    // Brand and type are fixed strings, so every pushed card is described the same way whatever
    // the ZilchCard holds.
    String brand = "MC";
    String type = "CREDIT";
    AddCardInfo cardInfo = new AddCardInfo(type, brand, cardBundle);
    PartnerInfo partnerInfo = createPartnerInfo();
    AddCardListener listener = new AddCardListener() {
      @Override
      public void onSuccess(int status, Card card) {
        DWLog.shared().i(tag, "addCard - onSuccess", String.format("succeeded for %s", card.getCardId()));
        promise.callSuccessWith(true);
      }

      @Override
      public void onFail(int errorCode, Bundle bundle) {
        DWLog.shared().e(tag, "addCard - onFail", "failed");
        promise.callFailureWith(DeviceWalletErrorType.DidFinishAddingFailure);
      }

      @Override
      public void onProgress(int total, int progress, Bundle bundle) {}
    };
    CardManager manager = new CardManager(context, partnerInfo);
    manager.addCard(cardInfo, listener);
  }

  /**
   * A nonzero error reason takes priority over the status; for example reason -356 logs "Samsung
   * Pay setup is not completed." and sets _available to false. A status of SPAY_NOT_READY with
   * reason 0 still counts as available, because only SPAY_NOT_SUPPORTED is rejected.
   */
  private StatusListener createInitializationStatusListener() {
    StatusListener statusListener = new StatusListener() {
      @Override
      public void onSuccess(int status, Bundle bundle) {
        int errorReason = bundle.getInt(SpaySdk.EXTRA_ERROR_REASON);
        if (errorReason != 0) {
          String errorMessage = SAMSUNG_ERROR_CODES.get(errorReason);
          DWLog.shared().e(tag, "init - onSuccess", String.format("error reason provided: %s (%d)", errorMessage, errorReason));
          _available = false;
        } else {
          if (status == SpaySdk.SPAY_NOT_SUPPORTED) {
            DWLog.shared().e(tag, "init - onSuccess", "not supported");
            _available = false;
          } else {
            DWLog.shared().i(tag, "init - onSuccess", "supported");
            _available = true;
          }
        }
      }
      @Override
      public void onFail(int errorCode, Bundle bundle) {
        DWLog.shared().e(tag, "init - onFail", "check failed");
        _available = false;
      }
    };
    return statusListener;
  }

  private void checkForMatchingCard(Context context, ZilchCard card, ServiceStatusListener listener) {
    GetCardListener cardListener = new GetCardListener() {
        @Override
        public void onSuccess(List<Card> list) {
          // A null or empty list produces the same ServiceStatus(false, true) as a list with no
          // matching card.
          if (list == null || list.isEmpty()) {
            DWLog.shared().i(tag, "getAllCards - onSuccess", "no cards available on this device");
            activeCardToken = null;
            listener.onSuccess(new ServiceStatus(false, true));
          } else {
            boolean matchingCardFound = false;
            for (Card c: list) {
              String issuer = c.getCardInfo().getString("issuerName");
              // Both sides are lowercased, so "ExampleIssuer" matches "exampleissuer"; the first
              // match wins and the loop stops.
              if (issuerName.toLowerCase().equals(issuer.toLowerCase())) {
                DWLog.shared().i(tag, "getAllCards - onSuccess", "matching card found on device");
                activeCardToken = c.getCardId();
                matchingCardFound = true;
                break;
              }
            }
            // Clears any token left by an earlier lookup so that openWalletApp cannot deep-link to
            // a card that is no longer listed.
            if (!matchingCardFound) {
              activeCardToken = null;
            }
            listener.onSuccess(new ServiceStatus(matchingCardFound, !matchingCardFound));
          }
        }

        @Override
        public void onFail(int errorCode, Bundle bundle) {
          DWLog.shared().e(tag, "getAllCards - onFail", "check failed");
          // Dumps every bundle entry to the log to help diagnose failed lookups.
          for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            DWLog.shared().i(tag, "getAllCards - onFail bundle log", key + ": " + value);
          }
          activeCardToken = null;
          listener.onFailure(new DeviceWalletError(DeviceWalletErrorType.UnknownError));
        }
    };
    Bundle filters = new Bundle();
    // The issuer filter is sent to the SDK, and the returned list is still checked locally in
    // onSuccess.
    filters.putString("issuerName", issuerName);
    PartnerInfo partnerInfo = createPartnerInfo();
    CardManager manager = new CardManager(context, partnerInfo);
    manager.getAllCards(filters, cardListener);
  }

  private void showActionRequiredAlert(
    String title,
    String message,
    String buttonText,
    DialogInterface.OnClickListener actionListener,
    Activity currentActivity
  ) {
    // Needs a live Activity; passing null fails here, before the dialog is built.
    AlertDialog dialog = new AlertDialog.Builder(currentActivity).create();
    dialog.setTitle(title);
    dialog.setMessage(message);
    dialog.setButton(AlertDialog.BUTTON_POSITIVE, buttonText, actionListener);
    // Cancel only dismisses the dialog, because the caller has already reported the failure.
    dialog.setButton(
      AlertDialog.BUTTON_NEGATIVE,
      "Cancel",
      (dialogInterface, which) -> dialogInterface.dismiss()
    );
    dialog.show();
  }

  /**
   * No instance is cached; each call builds a new SamsungPay from fresh partner info.
   */
  private static SamsungPay createInstance(Context context) {
    PartnerInfo partnerInfo = createPartnerInfo();
    return new SamsungPay(context, partnerInfo);
  }

  private static PartnerInfo createPartnerInfo() {
    Bundle serviceInfo = new Bundle();
    // Every SDK object in this class is created with the APP2APP service type.
    serviceInfo.putString("PartnerServiceType", SpaySdk.ServiceType.APP2APP.toString());
    return new PartnerInfo(serviceId, serviceInfo);
  }
}
