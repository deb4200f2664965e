/*
 * Drives the device wallet React Native module under Robolectric as JavaScript would, against a
 * local MppTokenService holding two cards. run starts with Google Pay. It then switches the
 * device's NFC component to Samsung Pay's and sets Samsung Pay ready with wallet info. After that
 * it tries other card processor configs and the package's views, and ends by printing the events
 * emitted on the context. Every module call goes through call, which awaits its promise and prints
 * it, except the Google Pay pushCard, whose promise needs the wallet activity's result forwarded
 * first. deviceWithoutNfc repeats prepare and availableWalletServices with NFC off and no token
 * service.
 */
package com.talrevo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.android.gms.tapandpay.TapAndPayClient;
import com.samsung.android.sdk.samsungpay.v2.SamsungPay;
import com.samsung.android.sdk.samsungpay.v2.SpaySdk;
import com.talrevo.DeviceWalletModule;
import com.talrevo.DeviceWalletPackage;
import com.talrevo.PayButton;

import host.Host;
import host.Host.JsPromise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import replacements.MppTokenService;

/** The host's part for the device wallet bridge, driven as JavaScript would. */
@RunWith(RobolectricTestRunner.class)
public class DeviceWalletExample {
  /**
   * Component names of the two wallets' HCE services, passed to Host.nfc along with the NFC flag.
   */
  public static final ComponentName GOOGLE_PAY_HCE = new ComponentName("com.google.android.gms", "com.google.android.gms.tapandpay.hce.service.TpHceService");
  public static final ComponentName SAMSUNG_PAY_HCE = new ComponentName("com.samsung.android.spayfw", "com.samsung.android.spayfw.core.hce.SPayHCEService");

  /**
   * Builds the card map the module reads. Token and secret vary per call, while holder name, phone
   * and address are the same for every card.
   */
  public static ReadableMap card(String token, String secret) {
    Map<String, Object> card = new HashMap<>();
    card.put("cardToken", token);
    card.put("cardSecret", secret);
    card.put("fullName", "Ada Lovelace");
    card.put("phoneNumber", "+44 20 7946 0000");
    card.put("addressFirstLine", "1 Example Street");
    card.put("addressSecondLine", "Flat 2");
    card.put("postalCode", "EC1A 1AA");
    card.put("countryCode", "GB");
    return Arguments.makeNativeMap(card);
  }

  /**
   * Creates a promise, hands it to the module method, prints what await returns and gives the
   * promise back. Because it awaits at once, it suits only calls that settle their promise without
   * further test steps.
   */
  static JsPromise call(String name, java.util.function.Consumer<JsPromise> method) {
    JsPromise promise = new JsPromise();
    method.accept(promise);
    System.out.println(name + " -> " + promise.await());
    return promise;
  }

  /** Forwards the wallet's answer to the module, as the app's activity does in onActivityResult. */
  static void forwardWalletResult(Activity activity) {
    // Takes the next activity started for a result, removing it from the queue, and answers it
    // with RESULT_OK and a new intent carrying its extras. The answer goes through the module's
    // static handleOnActivityResult under the same request code. A start must be pending, or
    // started is null.
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    Intent answer = new Intent().putExtras(started.intent);
    System.out.println("wallet activity result forwarded: "
        + DeviceWalletModule.handleOnActivityResult(started.requestCode, Activity.RESULT_OK, answer, activity));
  }

  @Test
  public void run() throws Exception {
    try (MppTokenService tokenService = new MppTokenService(MppTokenService.CONFIG_PORT)) {
      // card-1 is pushed to Google Pay and card-2 to Samsung Pay below.
      tokenService.addCard("card-1", "secret-1", "MASTERCARD", "4444");
      tokenService.addCard("card-2", "secret-2", "VISA", "1111");

      AppCompatActivity activity = Host.startActivity();
      // NFC is on with the Google Pay HCE component, the wallet app is installed and an active
      // wallet id is set, all before the module is created.
      Host.nfc(activity, true, GOOGLE_PAY_HCE);
      Host.install(activity, "com.google.android.apps.walletnfcrel");
      TapAndPayClient.setActiveWalletId("wallet-1");
      ReactApplicationContext context = Host.reactContext(activity);
      DeviceWalletPackage walletPackage = new DeviceWalletPackage();
      // The cast relies on the package's first native module being the wallet module.
      DeviceWalletModule module = (DeviceWalletModule) walletPackage.createNativeModules(context).get(0);

      System.out.println("== Google Pay");
      call("prepare", p -> module.prepare(null, p));
      call("loadConfig(GPS)", p -> module.loadConfig("GPS", p));
      call("availableWalletServices", module::availableWalletServices);
      // The status of the same card is read before and after its push.
      call("getCardPushStatus(card-1)", p -> module.getCardPushStatus(card("card-1", "secret-1"), p));
      // pushCard is driven by hand because call would await the promise while the wallet activity
      // still needs its forwarded result. The test waits for the start, forwards the result, and
      // only then awaits.
      JsPromise push = new JsPromise();
      module.pushCard(push);
      Host.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
      forwardWalletResult(activity);
      System.out.println("pushCard -> " + push.await());
      call("getCardPushStatus(card-1)", p -> module.getCardPushStatus(card("card-1", "secret-1"), p));
      module.openWalletApp();
      System.out.println("openWalletApp started " + shadowOf(activity).getNextStartedActivity());

      System.out.println("== Samsung Pay as the default wallet");
      // Samsung Pay is made ready with wallet info and NFC is switched to its HCE component, so
      // prepare runs again on the changed device.
      SamsungPay.setStatus(SpaySdk.SPAY_READY, 0);
      SamsungPay.putWalletInfo("walletDMId", "dm-7");
      SamsungPay.putWalletInfo("deviceId", "device-7");
      Host.nfc(activity, true, SAMSUNG_PAY_HCE);
      call("prepare", p -> module.prepare(null, p));
      call("availableWalletServices", module::availableWalletServices);
      call("getCardPushStatus(card-2)", p -> module.getCardPushStatus(card("card-2", "secret-2"), p));
      // Here pushCard goes through call, and no wallet activity result is forwarded.
      call("pushCard", module::pushCard);
      call("getCardPushStatus(card-2)", p -> module.getCardPushStatus(card("card-2", "secret-2"), p));
      module.openWalletApp();
      System.out.println("openWalletApp started " + shadowOf(activity).getNextStartedActivity());

      System.out.println("== Errors and other card processors");
      // An unknown processor name and a second named one are loaded, and availableWalletServices
      // then shows the state after both.
      call("loadConfig(UNKNOWN)", p -> module.loadConfig("UNKNOWN", p));
      call("loadConfig(MARQETA)", p -> module.loadConfig("MARQETA", p));
      call("availableWalletServices", module::availableWalletServices);

      System.out.println("== Views");
      List<ViewManager> managers = walletPackage.createViewManagers(context);
      ThemedReactContext themed = new ThemedReactContext(context, activity);
      for (ViewManager manager : managers) {
        // Each view must be a ViewGroup whose first child is a TextView; any other layout fails
        // these casts.
        android.view.ViewGroup view = (android.view.ViewGroup) manager.createView(themed);
        Map<String, Object> props = new HashMap<>();
        // PayButton gets disabled=true and every other view gets walletService="samsung"; the same
        // instanceof test picks both the key and the value.
        props.put(view instanceof PayButton ? "disabled" : "walletService", view instanceof PayButton ? (Object) true : "samsung");
        manager.updateProperties(view, Arguments.makeNativeMap(props));
        android.widget.TextView button = (android.widget.TextView) view.getChildAt(0);
        System.out.println(manager.getName() + " " + props + " shows '" + button.getText() + "' alpha " + view.getAlpha());
      }

      System.out.println("== pushprov_debugEvent events");
      Host.printEvents(context, 0);
    }
  }

  @Test
  public void deviceWithoutNfc() {
    AppCompatActivity activity = Host.startActivity();
    // NFC is off, and this test starts no token service.
    Host.nfc(activity, false, GOOGLE_PAY_HCE);
    ReactApplicationContext context = Host.reactContext(activity);
    DeviceWalletModule module = (DeviceWalletModule) new DeviceWalletPackage().createNativeModules(context).get(0);
    System.out.println("== A device without NFC");
    call("prepare", p -> module.prepare(null, p));
    call("availableWalletServices", module::availableWalletServices);
    Host.printEvents(context, 0);
  }
}
