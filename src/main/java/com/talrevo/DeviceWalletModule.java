/*
 * React Native module that lets JavaScript check a card in Google Pay or Samsung Pay and add it,
 * through MeaPushProvisioning. The calls work in order: loadConfig picks the library config, and
 * prepare builds the wallet services only when the device has an NFC adapter. Next,
 * getCardPushStatus stores the card and sets activeService from the services' results, and last,
 * pushCard or openWalletApp act on that stored choice. The static SamsungPayEnabled flag, once
 * loadConfig clears it, hides Samsung from every later availability check.
 */
package com.talrevo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.sybetra.mpp.MeaPushProvisioning;
import com.sybetra.mpp.MppException;
import com.talrevo.logging.DWLog;
import com.talrevo.models.CardPushStatus;
import com.talrevo.models.DeviceWalletError;
import com.talrevo.models.DeviceWalletErrorType;
import com.talrevo.models.RNPromise;
import com.talrevo.models.ServiceStatus;
import com.talrevo.models.ServiceStatusListener;
import com.talrevo.models.WalletService;
import com.talrevo.models.WalletServiceAvailability;
import com.talrevo.models.ZilchCard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@ReactModule(name = DeviceWalletModule.NAME)
public class DeviceWalletModule extends ReactContextBaseJavaModule {
  public static final String NAME = "DeviceWalletSDK";

  // Resolve model card processor value to its corresponding SybeTraConfig name
  private static final String ZilchCardProcessorUK = "GPS";
  private static final String ZilchCardProcessorUS = "MARQETA";
  private static final Map<String, String> MeaConfigNames;
  static {
    Map<String, String> map = new HashMap<>();
    map.put(ZilchCardProcessorUK, "mea_config_zilch_gps");
    map.put(ZilchCardProcessorUS, "mea_config_zilch_marqeta");
    MeaConfigNames = Collections.unmodifiableMap(map);
  }

  /**
   * The flag is static, so it outlives any one module instance; it starts true, and only
   * loadConfig with the US processor clears it. prepare reads it to decide whether to build
   * spayService, and getWalletServiceAvailability reads it again, so Samsung stays hidden even
   * when spayService was built before the flag was cleared.
   */
  private static Boolean SamsungPayEnabled = true;

  /**
   * Holds the card from the latest getCardPushStatus call; pushCard pushes this one.
   */
  private ZilchCard card = null;
  private GooglePayService gpayService;
  private SamsungPayService spayService;
  /**
   * Set only when a getCardPushStatus call resolves with a status; while it is null, pushCard
   * rejects and openWalletApp only logs.
   */
  private ProvisioningService activeService = null;

  public DeviceWalletModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * This method is static, so code with no module instance can forward activity results. It
   * returns the library's boolean, or false after logging when the library throws MppException.
   */
  public static boolean handleOnActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
    try {
      return MeaPushProvisioning.GooglePay.handleOnActivityResult(requestCode, resultCode, data, activity);
    } catch (MppException e) {
      DWLog.shared().e(NAME, "handleOnActivityResult", e.toString());
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Returns true only when the NFC system service exists and has a default adapter; whether NFC is
   * switched on is not checked.
   */
  private Boolean deviceSupportsNfcManager() {
    NfcManager manager = ((NfcManager)getReactApplicationContext().getSystemService(Context.NFC_SERVICE));
    if (manager == null) {
      return false;
    }

    NfcAdapter adapter = manager.getDefaultAdapter();
    return adapter != null;
  }

  @ReactMethod
  public void prepare(ReadableMap config, Promise promise) {
    DWLog.shared().setReactContext(getReactApplicationContext());

    // Without NFC the promise still resolves, but no services are built, so
    // availableWalletServices and getCardPushStatus later reject with NotSupported.
    if (!deviceSupportsNfcManager()) {
      DWLog.shared().i(NAME, "prepare", "when attempting to get NfcManager, it is null - push provisioning is unavailable");
      promise.resolve(null);
      return;
    }

    DWLog.shared().i(NAME, "prepare", "device has NfcManager, initialising services...");

    // getCurrentActivity may return null here, and GooglePayService then reports itself
    // unavailable.
    gpayService = new GooglePayService(getReactApplicationContext(), getCurrentActivity());

    if (SamsungPayEnabled) {
      DWLog.shared().i(NAME, "prepare", "initialising SamsungPayService...");
      spayService = new SamsungPayService(getReactApplicationContext(), getCurrentActivity());
    } else {
      DWLog.shared().i(NAME, "prepare", "SamsungPayService has been disabled for this version");
    }
    promise.resolve(null);
  }

  /**
   * These are null-safe wrappers: a service that prepare never built counts as unavailable and not
   * default.
   */
  private Boolean isAvailable(ProvisioningService service) {
    return service != null ? service.isAvailable() : false;
  }

  private Boolean isDefault(ProvisioningService service) {
    return service != null ? service.isDefault(getReactApplicationContext()) : false;
  }

  @ReactMethod
  public void openWalletApp() {
    // openWalletApp returns nothing to JavaScript, so a missing service can only be logged.
    if (activeService == null) {
      DWLog.shared().e(NAME, "openWalletApp", "no active service available");
      return;
    }

    DWLog.shared().i(NAME, "openWalletApp", "opening wallet app...");
    activeService.openWalletApp(getReactApplicationContext(), getCurrentActivity());
  }

  @ReactMethod
  public void loadConfig(String cardProcessor, Promise promise) {
    RNPromise rnPromise = new RNPromise(promise);
    try {
      // The library is initialised at most once; GooglePayService.getCardPushStatus makes the same
      // check.
      if (MeaPushProvisioning.isInitialized() == false) {
        DWLog.shared().i(NAME, "loadConfig", "Initialising MeaPushProvisioning...");
        MeaPushProvisioning.initialize(getReactApplicationContext());
      }
      // MeaConfigNames.get returns null for any processor other than the two keys, and that null
      // goes to loadConfig as it is.
      String config = MeaConfigNames.get(cardProcessor);
      MeaPushProvisioning.Configuration.loadConfig(config);

      // Samsung Pay is disabled for the US card processor
      if (cardProcessor.equals(ZilchCardProcessorUS)) {
        SamsungPayEnabled = false;
      }

      rnPromise.callSuccessWith("loadConfig is called with " + config);
    } catch (MppException e) {
      DWLog.shared().e(NAME, "loadConfig error : ", e.toString());
      // Only MppException is caught, and the promise rejects with UnknownError. Because the throw
      // comes before SamsungPayEnabled is touched, the flag keeps its value.
      rnPromise.callFailureWith(DeviceWalletErrorType.UnknownError);
    }
  }

  @ReactMethod
  public void availableWalletServices(Promise promise) {
    RNPromise rnPromise = new RNPromise(promise);

    try {
      WalletServiceAvailability availability = getWalletServiceAvailability();
      rnPromise.callSuccessWith(availability.getMap());
    } catch (DeviceWalletError error) {
      rnPromise.callFailureWith(error);
    }
  }

  /**
   * Builds the availability snapshot that availableWalletServices and getCardPushStatus both use.
   * When neither wallet is available it throws DeviceWalletError with NotSupported, so a returned
   * list is never empty; there is no throws clause, so that error type is unchecked. Example:
   * Google available and default, Samsung available and default gives the list [Google, Samsung]
   * with Samsung as the default.
   */
  private WalletServiceAvailability getWalletServiceAvailability() {
    boolean gpayAvailable = isAvailable(gpayService);
    boolean gpayDefault = isDefault(gpayService);

    // With Samsung disabled, both Samsung flags are false even when spayService exists.
    boolean spayAvailable = SamsungPayEnabled ? isAvailable(spayService) : false;
    boolean spayDefault = SamsungPayEnabled ? isDefault(spayService) : false;

    if (!gpayAvailable && !spayAvailable) {
      DWLog.shared().e(NAME, "getWalletServiceAvailability", "Google and Samsung Pay are not active...");
      throw new DeviceWalletError(DeviceWalletErrorType.NotSupported);
    }

    ArrayList<String> availableWallets = new ArrayList<>();

    if (gpayAvailable) {
      availableWallets.add(WalletService.Google.stringValue());
    }
    if (spayAvailable) {
      availableWallets.add(WalletService.Samsung.stringValue());
    }

    WalletService defaultWallet = null;
    if (spayDefault) {
      // Samsung Pay takes precedence over Google Pay as the default wallet
      defaultWallet = WalletService.Samsung;
    } else if (gpayDefault) {
      defaultWallet = WalletService.Google;
    }

    DWLog.shared().i(
        NAME,
        "getWalletServiceAvailability",
        (availableWallets.size() != 0 ? String.format(" availableWallets: %s", availableWallets.toString()) : "none") +
            (defaultWallet != null ? String.format(" default wallet: %s", defaultWallet.stringValue()) : "none") +
            String.format(" SamsungPayEnabled is set to %b", SamsungPayEnabled));

    return new WalletServiceAvailability(availableWallets, defaultWallet);
  }

  /**
   * Resolves with the CardPushStatus of one wallet and makes that wallet activeService. Google is
   * asked first; Samsung is asked only when Google reports the card as not pushed or Google's
   * check fails. Example: both wallets available, Google default, card in neither wallet;
   * Samsung's status says not pushed and Samsung is not default, so the Google status passed along
   * is chosen.
   */
  @ReactMethod
  public void getCardPushStatus(ReadableMap cardInfo, Promise promise) {
    RNPromise rnPromise = new RNPromise(promise);

    try {
      WalletServiceAvailability availability = getWalletServiceAvailability();
      // The card is built after the availability check, so a NotSupported throw leaves the
      // previous card in place.
      card = new ZilchCard(cardInfo);

      // if Google Pay is available, check it first
      if (availability.gPayAvailable() && gpayService != null) {
        gpayService.getCardPushStatus(card, new ServiceStatusListener() {
            @Override
            public void onSuccess(ServiceStatus gPayStatus) {
              // When Samsung is unavailable, Google is chosen here even if its card is not pushed.
              if (!gPayStatus.isCardPushed && availability.sPayAvailable()) {
                DWLog.shared().i(NAME, "getCardPushStatus", "GooglePayService does not have a pushed card, checking SamsungPayService...");
                getSPayCardPushStatus(card, availability, gPayStatus, rnPromise);
              } else {
                DWLog.shared().i(NAME, "getCardPushStatus", "GooglePayService is active & in-use");
                activeService = gpayService;
                CardPushStatus cardStatus = new CardPushStatus(availability, WalletService.Google, gPayStatus);
                rnPromise.callSuccessWith(cardStatus.getMap());
              }
            }

            @Override
            public void onFailure(DeviceWalletError e) {
              // call Samsung to continue with checking
              DWLog.shared().i(NAME, "getCardPushStatus", "GooglePayService status check failed, checking SamsungPayService");
              // A null Google status tells getSPayCardPushStatus it has no Google result to fall
              // back to.
              getSPayCardPushStatus(card, availability, null, rnPromise);
            }
          },
            getReactApplicationContext(),
            getCurrentActivity());
      // if we have Samsung, then use Samsung
      }
      else if (availability.sPayAvailable() && spayService != null) {
        getSPayCardPushStatus(card, availability, null, rnPromise);
      } else {
        DWLog.shared().i(NAME, "getCardPushStatus", "Tap-and-pay is unavailable on this device");
        rnPromise.callFailureWith(DeviceWalletErrorType.NotSupported);
      }
    } catch (DeviceWalletError e) {
      DWLog.shared().i(NAME, "getCardPushStatus", "Unexpected error");
      rnPromise.callFailureWith(e);
    }
  }

  /**
   * Samsung is chosen when its card is pushed or it is the default wallet. Otherwise Google is
   * chosen when it is the default and a Google status was passed in, and in every other case
   * Samsung is chosen. If Samsung's check fails, the Google status is used when there is one; if
   * not, the promise rejects with NotSupported.
   */
  private void getSPayCardPushStatus(ZilchCard card, WalletServiceAvailability availability, ServiceStatus gPayStatus, RNPromise rnPromise) {
    if (availability.sPayAvailable() && spayService != null) {
      spayService.getCardPushStatus(card, new ServiceStatusListener() {
        @Override
        public void onSuccess(ServiceStatus sPayStatus) {
          if (sPayStatus.isCardPushed
              || availability.defaultWalletService == WalletService.Samsung) {
            DWLog.shared().i(NAME, "getCardPushStatus", "SamsungPayService is active & in-use");
            activeService = spayService;
            CardPushStatus cardStatus = new CardPushStatus(availability, WalletService.Samsung, sPayStatus);
            rnPromise.callSuccessWith(cardStatus.getMap());
          } else if (availability.defaultWalletService == WalletService.Google && gPayStatus != null) {
            DWLog.shared().i(NAME, "getCardPushStatus", "SamsungPayService does not have a pushed card, and GooglePayService is the default wallet");
            activeService = gpayService;
            CardPushStatus cardStatus = new CardPushStatus(availability, WalletService.Google, gPayStatus);
            rnPromise.callSuccessWith(cardStatus.getMap());
          } else {
            // Samsung would be available here if GPay is unavailable or not default
            DWLog.shared().i(NAME, "getCardPushStatus", "GooglePayService is either unavailable or not default, so SamsungPayService is active & in-use");
            activeService = spayService;
            CardPushStatus cardStatus = new CardPushStatus(availability, WalletService.Samsung, sPayStatus);
            rnPromise.callSuccessWith(cardStatus.getMap());
          }
        }
        @Override
        public void onFailure(DeviceWalletError e) {
          if (gPayStatus != null) {
            DWLog.shared().i(NAME, "getCardPushStatus", "SamsungPayService status check failed, GooglePayService active & in-use");
            activeService = gpayService;
            CardPushStatus cardStatus = new CardPushStatus(availability, WalletService.Google, gPayStatus);
            rnPromise.callSuccessWith(cardStatus.getMap());
          } else {
            DWLog.shared().i(NAME, "getCardPushStatus", "SamsungPayService status check failed, GooglePayService is not available, tap-and-pay is unavailable");
            rnPromise.callFailureWith(DeviceWalletErrorType.NotSupported);
          }
        }
      },
      getReactApplicationContext(),
      getCurrentActivity());
    } else {
      DWLog.shared().i(NAME, "getCardPushStatus", "SamsungPayService is not available");
      rnPromise.callFailureWith(DeviceWalletErrorType.NotSupported);
    }
  }

  @ReactMethod
  public void pushCard(Promise promise) {
    RNPromise rnPromise = new RNPromise(promise);

    // card is set by any getCardPushStatus call, but activeService only when that call resolves
    // with a status, so both are needed.
    if (card == null || activeService == null) {
      DWLog.shared().e(NAME, "pushCard", "there is no card available, please call canPushCard first");
      rnPromise.callFailureWith(DeviceWalletErrorType.MissingTokenization);
      return;
    }

    DWLog.shared().i(NAME, "pushCard", "pushing provided card...");
    // The chosen service settles the promise itself, on success or on failure.
    activeService.pushCard(card, rnPromise, getReactApplicationContext(), getCurrentActivity());
  }

  @NonNull
  @Override
  public String getName() {
    return NAME;
  }
}
