/*
 * Robolectric tests of the React Native device-wallet module, which chooses between the GooglePay
 * tap-and-pay client and the SamsungPay SDK and pushes a card through the provisioning layer.
 * setUp starts a token service with one card, resets both wallet clients with SamsungPay
 * unsupported, installs the wallet app, enables NFC with the GooglePay HCE default and takes the
 * first native module from the package. Most tests call prepare, loadConfig, getCardPushStatus and
 * pushCard in that order. pushCard takes no card, so it relies on the one given to
 * getCardPushStatus and rejects with code "3" without one. Results arrive through a JsPromise as a
 * value or a code.
 */
package com.talrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.android.gms.tapandpay.TapAndPayClient;
import com.samsung.android.sdk.samsungpay.v2.SamsungPay;
import com.samsung.android.sdk.samsungpay.v2.SpaySdk;
import com.samsung.android.sdk.samsungpay.v2.card.CardManager;
import com.talrevo.example.DeviceWalletExample;

import host.Host;
import host.Host.JsPromise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import replacements.MppTokenService;

@RunWith(RobolectricTestRunner.class)
public class DeviceWalletModuleTest {
  private MppTokenService tokenService;
  private AppCompatActivity activity;
  private ReactApplicationContext context;
  private DeviceWalletModule module;

  @Before
  public void setUp() throws Exception {
    tokenService = new MppTokenService(MppTokenService.CONFIG_PORT);
    tokenService.addCard("card-1", "secret-1", "MASTERCARD", "4444");
    TapAndPayClient.reset();
    TapAndPayClient.setActiveWalletId("wallet-1");
    CardManager.reset();
    SamsungPay.setStatus(SpaySdk.SPAY_NOT_SUPPORTED, 0);
    activity = Host.startActivity();
    Host.install(activity, "com.google.android.apps.walletnfcrel");
    Host.nfc(activity, true, DeviceWalletExample.GOOGLE_PAY_HCE);
    context = Host.reactContext(activity);
    module = (DeviceWalletModule) new DeviceWalletPackage().createNativeModules(context).get(0);
  }

  @After
  public void tearDown() throws Exception {
    tokenService.close();
    // SamsungPayEnabled is static and loading the second processor's config turns it off, so it is
    // reset by reflection to keep that from reaching later tests.
    Field samsungEnabled = DeviceWalletModule.class.getDeclaredField("SamsungPayEnabled");
    samsungEnabled.setAccessible(true);
    samsungEnabled.set(null, true);
  }

  /**
   * Runs the method with a fresh promise and returns that promise after awaiting it.
   */
  private JsPromise call(java.util.function.Consumer<JsPromise> method) {
    JsPromise promise = new JsPromise();
    method.accept(promise);
    return promise.await();
  }

  @SuppressWarnings("unchecked")
  private static Object get(JsPromise promise, String key) {
    // The promise value is a ReadableMap, read here through its HashMap copy.
    return ((com.facebook.react.bridge.ReadableMap) promise.value).toHashMap().get(key);
  }

  @Test
  public void pushesCardToGooglePayThroughTheForwardedActivityResult() {
    call(p -> module.prepare(null, p));
    // loadConfig resolves with a message naming the config file it picked for the processor.
    assertEquals("loadConfig is called with mea_config_zilch_gps", call(p -> module.loadConfig("GPS", p)).value);
    JsPromise before = call(p -> module.getCardPushStatus(DeviceWalletExample.card("card-1", "secret-1"), p));
    // With only the GooglePay wallet active, the card is not yet pushed but can be.
    assertEquals("google", get(before, "activeWallet"));
    assertEquals(false, get(before, "isCardPushed"));
    assertEquals(true, get(before, "canPushCard"));

    JsPromise push = new JsPromise();
    module.pushCard(push);
    // The wallet activity starts asynchronously, and its result must be forwarded through the
    // static handleOnActivityResult for the push to resolve.
    Host.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult wallet = shadowOf(activity).getNextStartedActivityForResult();
    assertTrue(DeviceWalletModule.handleOnActivityResult(wallet.requestCode, Activity.RESULT_OK, new Intent().putExtras(wallet.intent), activity));
    assertEquals(true, push.await().value);

    JsPromise after = call(p -> module.getCardPushStatus(DeviceWalletExample.card("card-1", "secret-1"), p));
    assertEquals(true, get(after, "isCardPushed"));
    module.openWalletApp();
    assertEquals("com.google.android.apps.walletnfcrel", shadowOf(activity).getNextStartedActivity().getPackage());
    // A debug event reports the pushed card's last four digits.
    assertTrue(context.getEmittedEvents().stream().anyMatch(e -> e.getKey().equals("pushprov_debugEvent")
        && e.getValue().toString().contains("Successfully pushed card ending in 4444")));
  }

  @Test
  public void cancelledGooglePayPushRejects() {
    call(p -> module.prepare(null, p));
    call(p -> module.loadConfig("GPS", p));
    call(p -> module.getCardPushStatus(DeviceWalletExample.card("card-1", "secret-1"), p));
    JsPromise push = new JsPromise();
    module.pushCard(push);
    Host.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult wallet = shadowOf(activity).getNextStartedActivityForResult();
    DeviceWalletModule.handleOnActivityResult(wallet.requestCode, Activity.RESULT_CANCELED, null, activity);
    // A cancelled wallet result rejects the push with code "6".
    assertEquals("6", push.await().code);
  }

  @Test
  public void pushesCardToDefaultSamsungPayAndOpensItOnTheCard() {
    // SamsungPay is ready with wallet info and its HCE service becomes the default, so it is
    // chosen as the default wallet.
    SamsungPay.setStatus(SpaySdk.SPAY_READY, 0);
    SamsungPay.putWalletInfo("walletDMId", "dm-1");
    SamsungPay.putWalletInfo("deviceId", "device-1");
    Host.nfc(activity, true, DeviceWalletExample.SAMSUNG_PAY_HCE);
    call(p -> module.prepare(null, p));
    call(p -> module.loadConfig("GPS", p));
    JsPromise available = call(module::availableWalletServices);
    assertEquals("samsung", get(available, "defaultWallet"));

    JsPromise before = call(p -> module.getCardPushStatus(DeviceWalletExample.card("card-1", "secret-1"), p));
    assertEquals("samsung", get(before, "activeWallet"));
    // The SamsungPay push resolves directly, with no activity result to forward.
    assertEquals(true, call(module::pushCard).value);
    JsPromise after = call(p -> module.getCardPushStatus(DeviceWalletExample.card("card-1", "secret-1"), p));
    assertEquals(true, get(after, "isCardPushed"));
    module.openWalletApp();
    // Opening the wallet launches a deep link that selects the pushed token.
    assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().startsWith("samsungpay://launch?action=selectcard&tokenId=DAPL"));
  }

  @Test
  public void samsungPayNeedingSetupWithoutGooglePayIsNotSupported() {
    // With no active GooglePay wallet, SamsungPay is ready during prepare and then needs setup, so
    // status rejects with "0" and push with "3".
    TapAndPayClient.setActiveWalletId(null);
    SamsungPay.setStatus(SpaySdk.SPAY_READY, 0);
    call(p -> module.prepare(null, p));
    call(p -> module.loadConfig("GPS", p));
    SamsungPay.setStatus(SpaySdk.SPAY_NOT_READY, SpaySdk.ERROR_SPAY_SETUP_NOT_COMPLETED);
    assertEquals("0", call(p -> module.getCardPushStatus(DeviceWalletExample.card("card-1", "secret-1"), p)).code);
    assertEquals("3", call(module::pushCard).code);
  }

  @Test
  public void marqetaConfigTurnsSamsungPayOff() {
    SamsungPay.setStatus(SpaySdk.SPAY_READY, 0);
    // The second processor's config turns SamsungPay off even though it reports ready, so only
    // google is listed.
    assertEquals("loadConfig is called with mea_config_zilch_marqeta", call(p -> module.loadConfig("MARQETA", p)).value);
    call(p -> module.prepare(null, p));
    assertEquals(Collections.singletonList("google"), get(call(module::availableWalletServices), "availableWallets"));
  }

  @Test
  public void unknownProcessorAndMissingCardAreRejected() {
    // An unknown processor rejects with "-1", and pushCard with no card from getCardPushStatus
    // rejects with "3".
    assertEquals("-1", call(p -> module.loadConfig("UNKNOWN", p)).code);
    assertEquals("3", call(module::pushCard).code);
  }

  @Test
  public void deviceWithoutNfcHasNoWallets() {
    // Without NFC hardware, prepare still settles but availableWalletServices rejects with "0".
    org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(false);
    AppCompatActivity other = Host.startActivity();
    ReactApplicationContext noNfc = Host.reactContext(other);
    Host.nfc(other, false, DeviceWalletExample.GOOGLE_PAY_HCE);
    DeviceWalletModule bare = new DeviceWalletModule(noNfc);
    JsPromise prepare = new JsPromise();
    bare.prepare(null, prepare);
    assertTrue(prepare.settled);
    assertEquals("0", call(bare::availableWalletServices).code);
  }

  @Test
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void viewsFollowTheirProps() {
    List<ViewManager> managers = new DeviceWalletPackage().createViewManagers(context);
    ThemedReactContext themed = new ThemedReactContext(context, activity);
    ViewManager addManager = managers.get(0);
    ViewGroup add = (ViewGroup) addManager.createView(themed);
    addManager.updateProperties(add, Arguments.makeNativeMap(Map.of("walletService", "google")));
    assertEquals(activity.getString(R.string.add_to_googlepay), ((TextView) add.getChildAt(0)).getText().toString());
    // Switching the walletService prop replaces the label view instead of adding one, so the child
    // count stays 1.
    addManager.updateProperties(add, Arguments.makeNativeMap(Map.of("walletService", "samsung")));
    assertEquals(1, add.getChildCount());
    assertEquals(activity.getString(R.string.add_to_samsungpay), ((TextView) add.getChildAt(0)).getText().toString());

    ViewManager payManager = managers.get(1);
    ViewGroup pay = (ViewGroup) payManager.createView(themed);
    assertNotNull(pay.getChildAt(0));
    // disabled true dims the view to 0.5 alpha, and a null value restores 1.0.
    payManager.updateProperties(pay, Arguments.makeNativeMap(Map.of("disabled", true)));
    assertEquals(0.5f, pay.getAlpha(), 0.001f);
    // singletonMap is used because Map.of rejects null values.
    payManager.updateProperties(pay, Arguments.makeNativeMap(Collections.singletonMap("disabled", null)));
    assertEquals(1.0f, pay.getAlpha(), 0.001f);
  }
}
