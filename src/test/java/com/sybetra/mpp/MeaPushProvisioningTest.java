/*
 * Robolectric tests of the push-provisioning facade. setUp starts a token service holding one card
 * and resets the tap-and-pay client with an active wallet. It then starts an activity with NFC on
 * and a default HCE service, initialises the SDK and loads a config, and tearDown deletes the SDK
 * if it is still initialised and then closes the service. Calls come in two forms: synchronous
 * ones that throw MppException, and callback ones that deliver to an Answer read after await.
 * Failures are checked by MppError code. Wallet pushes start an activity for result, whose outcome
 * must be passed back through handleOnActivityResult before the push settles.
 */
package com.sybetra.mpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.cardemulation.CardEmulation;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tapandpay.TapAndPayClient;
import com.google.android.gms.tapandpay.issuer.UserAddress;
import com.google.gson.Gson;
import com.sybetra.example.PushProvisioningExample.Answer;
import com.talrevo.example.DeviceWalletExample;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import replacements.MppTokenService;

@RunWith(RobolectricTestRunner.class)
public class MeaPushProvisioningTest {
  /**
   * Shared by every test, and it matches the card that setUp registers with the token service.
   */
  private static final MppCardDataParameters CARD = MppCardDataParameters.withCardSecret("card-1", "secret-1");
  private MppTokenService tokenService;
  private AppCompatActivity activity;

  @Before
  public void setUp() throws Exception {
    tokenService = new MppTokenService(MppTokenService.CONFIG_PORT);
    // The network and last four digits given here come back in tokenization data, as the VISA and
    // 1111 checks show.
    tokenService.addCard("card-1", "secret-1", "VISA", "1111");
    // The tap-and-pay client is reset through a static call, so its state is cleared before each
    // test to avoid leaking from earlier ones.
    TapAndPayClient.reset();
    TapAndPayClient.setActiveWalletId("wallet-1");
    activity = Host.startActivity();
    // NFC is on with the GooglePay HCE service as default, which isDefaultPaymentApplication
    // checks against.
    Host.nfc(activity, true, DeviceWalletExample.GOOGLE_PAY_HCE);
    MeaPushProvisioning.initialize(activity);
    MeaPushProvisioning.Configuration.loadConfig("mea_config_zilch_gps");
  }

  @After
  public void tearDown() throws Exception {
    // Some tests delete the instance themselves, so delete runs only while it is still
    // initialised.
    if (MeaPushProvisioning.isInitialized()) {
      MeaPushProvisioning.delete();
    }
    tokenService.close();
  }

  @Test
  public void initializeAndDeleteGateTheInstanceCalls() throws Exception {
    assertTrue(MeaPushProvisioning.isInitialized());
    // The instance id is read before delete and compared after re-initialising, so it must survive
    // a delete.
    String instanceId = MppProvisioner.getInstanceId(activity);
    MeaPushProvisioning.delete();
    assertFalse(MeaPushProvisioning.isInitialized());
    // After delete, instance calls fail with 101 NOT_INITIALIZED, and that check comes before the
    // null argument is looked at.
    MppException e = assertThrows(MppException.class, () -> MeaPushProvisioning.GooglePay.getRegisteredTokens(null));
    assertEquals(101, e.getMppError().getCode());
    assertEquals("NOT_INITIALIZED", e.getMppError().getName());
    MeaPushProvisioning.initialize(activity);
    assertEquals(instanceId, MppProvisioner.getInstanceId(activity));
  }

  @Test
  public void configsAreCheckedAgainstTheirHash() throws Exception {
    // Loading another config changes the base URL that ConfigLoader reports.
    MeaPushProvisioning.Configuration.loadConfig("mea_config_zilch_marqeta");
    assertEquals("http://127.0.0.1:18453/mpp/marqeta",
        ConfigLoader.getInstance().getConfiguration().getRemoteConfiguration().getBaseUrl());
    Config tampered = new Gson().fromJson("{\"config\":{\"remote\":{\"baseUrl\":\"http://evil.example\"}},"
        + "\"hash\":\"963712ad9b63778df83a08d182361d3b497668e917e741be45af09f26b17efd1\"}", Config.class);
    // A config whose hash does not verify fails with 512, as does an unknown config name, while a
    // null name fails earlier with 505.
    assertEquals(512, assertThrows(MppException.class, tampered::verifyIntegrity).getMppError().getCode());
    assertEquals(512, assertThrows(MppException.class,
        () -> MeaPushProvisioning.Configuration.loadConfig("mea_config_missing")).getMppError().getCode());
    assertEquals(505, assertThrows(MppException.class,
        () -> MeaPushProvisioning.Configuration.loadConfig(null)).getMppError().getCode());
  }

  @Test
  public void tokenizationDataTokensAndReceiptComeFromTheTokenService() throws Exception {
    MppGetOemTokenizationDataResponseData data = MeaPushProvisioning.getSamsungPayTokenizationData(CARD, "dm-1", "device-1", activity);
    assertEquals("1111", data.getLastFourDigits());
    assertEquals(MppPaymentNetwork.VISA, data.getPaymentNetwork());
    String tokenId = data.getTokenReferenceIds().get(0);
    // The tokenization data is base64 and decodes as UTF-8 text that contains the first token
    // reference id.
    String payload = new String(Base64.decode(data.getTokenizationData(), Base64.NO_WRAP), StandardCharsets.UTF_8);
    assertTrue(payload, payload.contains(tokenId));

    // The SamsungPay token list holds the token just created while the GooglePay list stays empty,
    // so tokens are kept apart per wallet.
    MppGetTokensResponseData tokens = MeaPushProvisioning.getSamsungPayTokens(CARD, null, null, activity);
    assertEquals(tokenId, tokens.getTokens().get(0).getTokenReferenceId());
    assertTrue(MeaPushProvisioning.getGooglePayTokens(CARD, null, null, activity).getTokens().isEmpty());

    Answer receipt = new Answer();
    MeaPushProvisioning.getTokenizationReceipt(tokenId, CARD, activity, receipt);
    assertEquals(tokenId, ((MppGetTokenizationReceiptResponseData) receipt.await().value).getTokenReferenceId());
  }

  @Test
  public void remoteAndInputErrorsReachTheCaller() throws Exception {
    // An unknown card id fails with 601, thrown synchronously.
    MppException unknown = assertThrows(MppException.class, () ->
        MeaPushProvisioning.getGooglePayTokens(MppCardDataParameters.withCardSecret("card-9", "x"), null, null, activity));
    assertEquals(601, unknown.getMppError().getCode());

    Answer wrongSecret = new Answer();
    // A wrong secret fails with 602 through the callback, and that error carries a trace id.
    MeaPushProvisioning.getGooglePayTokenizationData(MppCardDataParameters.withCardSecret("card-1", "wrong"), null, null, activity, wrongSecret);
    assertEquals(602, wrongSecret.await().error.getCode());
    assertNotNull(wrongSecret.error.getTraceId());

    Answer noCard = new Answer();
    // A null card gives 505 through the callback, and an empty requestor list gives 505 thrown.
    MeaPushProvisioning.getGooglePayTokens(null, null, null, activity, noCard);
    assertEquals(505, noCard.await().error.getCode());
    assertEquals(505, assertThrows(MppException.class, () -> MeaPushProvisioning.getTokenRequestors(Collections.emptyList()))
        .getMppError().getCode());

    // Once the service is closed, the next remote call fails with 506.
    tokenService.close();
    assertEquals(506, assertThrows(MppException.class, () -> MeaPushProvisioning.getGooglePayTokens(CARD, null, null, activity))
        .getMppError().getCode());
  }

  @Test
  public void tokenRequestorsByIdAndBySharedCard() throws Exception {
    tokenService.addRequestor("MERCHANT01", "Example Shop", "MERCHANT", "logo-shop");
    tokenService.addRequestor("WALLET01", "Example Wallet", "WALLET", "logo-wallet");
    // A lookup by id returns the registered name and image asset id, and an unknown id gives 603.
    List<MppTokenRequestor> byId = MeaPushProvisioning.getTokenRequestors(Arrays.asList("WALLET01"));
    assertEquals("Example Wallet", byId.get(0).getName());
    assertEquals("logo-wallet", byId.get(0).getImageAssetId());
    assertEquals(603, assertThrows(MppException.class, () -> MeaPushProvisioning.getTokenRequestors(Arrays.asList("NOPE")))
        .getMppError().getCode());

    Answer shared = new Answer();
    // With the card's secret both registered requestors come back, while an unmatched secret gives
    // 602.
    MeaPushProvisioning.getTokenRequestorsWithSecret(Collections.singletonList(new ShareCardInfo("secret-1", "com.example")), shared);
    assertEquals(2, ((List<?>) shared.await().value).size());
    Answer refused = new Answer();
    MeaPushProvisioning.getTokenRequestorsWithSecret(Collections.singletonList(new ShareCardInfo("guess", "com.example")), refused);
    assertEquals(602, refused.await().error.getCode());

    // The started intent opens the web URL with its query set to pushAccountReceipts, the
    // URL-encoded callbackURL and completeIssuerAppActivation, and the given a=1 does not appear.
    MeaPushProvisioning.sendUserToTokenRequestor(activity, "merchantapp://push", "https://merchant.example/push?a=1", "R1", "app://back", true, null);
    assertEquals("https://merchant.example/push?pushAccountReceipts=R1&callbackURL=app%3A%2F%2Fback&completeIssuerAppActivation=true",
        shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test
  public void assetsAreReturnedWithTheirData() throws Exception {
    byte[] svg = "<svg xmlns=\"http://www.w3.org/2000/svg\"><circle r=\"9\"/></svg>".getBytes(StandardCharsets.UTF_8);
    // The asset is stored with its type, bytes, width 48 and height 30, and getAsset must return
    // them unchanged, while an unregistered id gives 604.
    tokenService.addAsset("logo-shop", "image/svg+xml", svg, 48, 30);
    MppMediaContent[] asset = MeaPushProvisioning.getAsset("logo-shop");
    assertEquals("image/svg+xml", asset[0].getType());
    assertArrayEquals(svg, asset[0].getData());
    assertEquals(48, asset[0].getWidth());
    Answer missing = new Answer();
    MeaPushProvisioning.getAsset("logo-wallet", missing);
    assertEquals(604, missing.await().error.getCode());
  }

  /**
   * Pushes CARD to the wallet and answers the wallet's activity with resultCode, returning the
   * first pushed token id, or "error <code>" when the push fails.
   */
  private String pushToGooglePay(int resultCode) throws Exception {
    Answer push = new Answer();
    MeaPushProvisioning.GooglePay.pushCard(CARD, "Example card", UserAddress.newBuilder().setName("Ada").build(), activity, push);
    // pushCard starts the wallet activity asynchronously, so the test polls until it appears.
    Host.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult wallet = shadowOf(activity).getNextStartedActivityForResult();
    assertTrue(MeaPushProvisioning.GooglePay.isPushCardRequestCode(wallet.requestCode));
    // The wallet intent's extras are copied into a new Intent as the result data, and true means
    // the request code was handled.
    assertTrue(MeaPushProvisioning.GooglePay.handleOnActivityResult(wallet.requestCode, resultCode, new Intent().putExtras(wallet.intent), activity));
    push.await();
    return push.error != null ? "error " + push.error.getCode() : (String) ((List<?>) push.value).get(0);
  }

  @Test
  public void pushedCardIsFoundInGooglePay() throws Exception {
    Answer before = new Answer();
    MeaPushProvisioning.GooglePay.checkWalletForCardToken(CARD, before);
    // Before any push the card has no token, so the lookup fails with 702.
    assertEquals(702, before.await().error.getCode());

    String tokenId = pushToGooglePay(Activity.RESULT_OK);
    Answer after = new Answer();
    MeaPushProvisioning.GooglePay.checkWalletForCardToken(CARD, after);
    // After a push the token is active, can be found by network and id, and is reported as
    // tokenized.
    assertEquals(GooglePayTokenState.TOKEN_STATE_ACTIVE, ((GooglePayTokenInfo) after.await().value).getTokenState());
    Answer byId = new Answer();
    MeaPushProvisioning.GooglePay.checkWalletForToken(MppPaymentNetwork.VISA, tokenId, byId);
    assertEquals(tokenId, ((GooglePayTokenInfo) byId.await().value).getTokenReferenceId());
    Answer tokenized = new Answer();
    MeaPushProvisioning.GooglePay.isTokenized("1111", "VISA", MppPaymentNetwork.VISA, tokenized);
    assertEquals(true, tokenized.await().value);
    Answer view = new Answer();
    MeaPushProvisioning.GooglePay.viewToken(tokenId, MppPaymentNetwork.VISA, view);
    assertNotNull(view.await().value);
  }

  @Test
  public void cancelledPushFailsAndUnrelatedResultsAreNotHandled() throws Exception {
    // A cancelled wallet result ends the push with 703.
    assertEquals("error 703", pushToGooglePay(Activity.RESULT_CANCELED));
    // Request code 7 is not a push code, so it is left unhandled with an activity and throws with
    // a null activity.
    assertFalse(MeaPushProvisioning.GooglePay.handleOnActivityResult(7, Activity.RESULT_OK, null, activity));
    assertThrows(MppException.class, () -> MeaPushProvisioning.GooglePay.handleOnActivityResult(7, Activity.RESULT_OK, null, null));
  }

  @Test
  public void defaultPaymentApplicationChecksAndRequests() throws Exception {
    assertTrue(MeaPushProvisioning.GooglePay.isDefaultPaymentApplication(activity));
    Host.nfc(activity, true, DeviceWalletExample.SAMSUNG_PAY_HCE);
    // Making the SamsungPay HCE service the default turns this check false.
    assertFalse(MeaPushProvisioning.GooglePay.isDefaultPaymentApplication(activity));
    // The request is an ACTION_CHANGE_DEFAULT activity started for result with the caller's
    // request code, here 42.
    MeaPushProvisioning.GooglePay.setAsDefaultPaymentApplication(activity, 42);
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(42, request.requestCode);
    assertEquals(CardEmulation.ACTION_CHANGE_DEFAULT, request.intent.getAction());
    MeaPushProvisioning.GooglePay.sendUserToGooglePay(activity);
    assertEquals("market://details?id=com.google.android.apps.walletnfcrel", shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test
  public void tokenDialogsChangeTheWalletAndNotifyListeners() throws Exception {
    // A push first, so that a token exists to look up and change.
    pushToGooglePay(Activity.RESULT_OK);
    // A one-slot array lets the lambda count calls.
    int[] changes = {0};
    GooglePayDataChangedListener listener = () -> changes[0]++;
    MeaPushProvisioning.GooglePay.registerDataChangedListener(listener);
    Answer lookup = new Answer();
    MeaPushProvisioning.GooglePay.checkWalletForCardToken(CARD, lookup);
    GooglePayTokenInfo token = (GooglePayTokenInfo) lookup.await().value;

    Answer tokenize = new Answer();
    MeaPushProvisioning.GooglePay.tokenize(token, "000000", activity, tokenize);
    assertEquals(token.getTokenReferenceId(), tokenize.await().value);
    Answer select = new Answer();
    MeaPushProvisioning.GooglePay.requestTokenSelectDialog(activity, token, select);
    assertNull(select.await().error);
    Answer delete = new Answer();
    MeaPushProvisioning.GooglePay.requestTokenDeleteDialog(activity, token, delete);
    assertNull(delete.await().error);
    // tokenize, select and delete each notify the listener once, which makes three calls in all.
    assertEquals(3, changes[0]);

    MeaPushProvisioning.GooglePay.removeDataChangedListener(listener);
    Answer again = new Answer();
    MeaPushProvisioning.GooglePay.requestTokenDeleteDialog(activity, token, again);
    // After the listener is removed, a second delete of the same token fails with 701 and the
    // count stays at 3.
    assertEquals(701, again.await().error.getCode());
    assertEquals(3, changes[0]);
  }

  @Test
  public void issuerPaySharesTheCardWithPushApps() {
    assertFalse(MeaPushProvisioning.IssuerPay.isPushAvailable(activity));
    ComponentName pushApp = new ComponentName("com.example.wallet", "com.example.wallet.Receive");
    IntentFilter filter = new IntentFilter("com.sybetra.PUSH_CARD");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Registering an activity whose filter has the push action and the DEFAULT category makes it
    // count as a push app.
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(pushApp);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(pushApp, filter);
    assertEquals(1, MeaPushProvisioning.IssuerPay.getPushAppsCount(activity));
    assertTrue(MeaPushProvisioning.IssuerPay.isPushAvailable(activity));

    MeaPushProvisioning.IssuerPay.pushCard(activity, "card-1", "com.example.wallet", "Share");
    MeaPushProvisioning.IssuerPay.pushCard(activity, "card-1", "com.example.wallet", "Share", "Example card", "https://issuer.example/c.png");
    // The last started comes first.
    for (String details : new String[] {",\"cardDescription\":\"Example card\",\"cardImageUrl\":\"https://issuer.example/c.png\"", ""}) {
      // Each push starts a chooser with the given title wrapping an intent whose "opc" extra is
      // base64 JSON, and the longer overload adds the description and image URL.
      Intent chooser = shadowOf(activity).getNextStartedActivity();
      assertEquals("Share", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
      Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
      String json = new String(Base64.decode(share.getStringExtra("opc"), Base64.NO_WRAP), StandardCharsets.UTF_8);
      // Both sides are parsed as maps so that JSON key order does not matter.
      assertEquals(new Gson().fromJson("{\"payload\":\"card-1\",\"packageName\":\"com.example.wallet\"" + details + "}", Map.class),
          new Gson().fromJson(json, Map.class));
    }
  }
}
