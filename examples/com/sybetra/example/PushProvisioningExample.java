/*
 * Calls MeaPushProvisioning's entry points under Robolectric against a local MppTokenService and
 * prints every result or error. run seeds the service with one card, two token requestors and two
 * assets. It then sets up NFC, the wallet app and an active wallet id on the device before
 * anything is initialised. Asynchronous calls each get a fresh Answer and wait on it. Blocking
 * calls go through blocking, which turns an MppException into printed text so a rejected call does
 * not end the test. The sections follow the SDK's life: a call before initialize, configuration,
 * token-service reads, bad input, Google Pay push and token calls driven by forwarding the
 * wallet's activity result, the issuer-pay share chooser, and finally delete.
 */
package com.sybetra.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tapandpay.TapAndPayClient;
import com.google.android.gms.tapandpay.issuer.UserAddress;
import com.sybetra.mpp.GooglePayDataChangedListener;
import com.sybetra.mpp.GooglePayIsTokenizedListener;
import com.sybetra.mpp.GooglePayPendingIntentListener;
import com.sybetra.mpp.GooglePayRegisteredTokensListener;
import com.sybetra.mpp.GooglePayTokenDeleteListener;
import com.sybetra.mpp.GooglePayTokenInfo;
import com.sybetra.mpp.GooglePayTokenListener;
import com.sybetra.mpp.GooglePayTokenSelectListener;
import com.sybetra.mpp.GooglePayTokenizeListener;
import com.sybetra.mpp.MeaPushProvisioning;
import com.sybetra.mpp.MppBillingAddress;
import com.sybetra.mpp.MppCardDataParameters;
import com.sybetra.mpp.MppError;
import com.sybetra.mpp.MppException;
import com.sybetra.mpp.MppGetAssetListener;
import com.sybetra.mpp.MppGetOemTokenizationDataListener;
import com.sybetra.mpp.MppGetTokenRequestorsListener;
import com.sybetra.mpp.MppGetTokenizationReceiptListener;
import com.sybetra.mpp.MppGetTokenizationReceiptResponseData;
import com.sybetra.mpp.MppGetTokensListener;
import com.sybetra.mpp.MppGetTokensResponseData;
import com.sybetra.mpp.MppMediaContent;
import com.sybetra.mpp.MppPaymentNetwork;
import com.sybetra.mpp.MppPushCardToGooglePayListener;
import com.sybetra.mpp.MppTokenRequestor;
import com.sybetra.mpp.ShareCardInfo;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import replacements.MppTokenService;

/** Every public call of MeaPushProvisioning against the token service replacement and the wallet stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushProvisioningExample {

  /** A listener for every call: records the first answer. */
  public static class Answer implements MppGetAssetListener, MppGetOemTokenizationDataListener, MppGetTokensListener,
      MppGetTokenizationReceiptListener, MppGetTokenRequestorsListener, GooglePayTokenListener, GooglePayIsTokenizedListener,
      MppPushCardToGooglePayListener, GooglePayTokenDeleteListener, GooglePayTokenSelectListener, GooglePayTokenizeListener,
      GooglePayPendingIntentListener {
    /**
     * value holds a single success argument as is, or several as a list, and error holds a
     * failure. Either one is written before done.
     */
    public volatile Object value;
    public volatile MppError error;
    /**
     * done is volatile and set last, so a thread that reads done as true also sees the value or
     * error written before it.
     */
    volatile boolean done;

    /**
     * One argument is stored unwrapped, and several are packed with Arrays.asList, so the
     * three-argument onSuccess below yields [tokenReferenceId, cardLastFour, paymentNetwork]. A
     * later call overwrites value, and done stays true.
     */
    void success(Object... values) {
      value = values.length == 1 ? values[0] : Arrays.asList(values);
      done = true;
    }

    /**
     * Hands Host.await the done flag as its condition and returns this, so a call can be printed
     * with its answer in one expression.
     */
    public Answer await() {
      Host.await(() -> done);
      return this;
    }

    /**
     * value becomes the list of media contents.
     */
    @Override public void onSuccess(MppMediaContent[] mediaContents) { success((Object) Arrays.asList(mediaContents)); }
    /**
     * Five arguments give a five-element list. run reads index 4, the token ids, from the Samsung
     * Pay tokenization answer.
     */
    @Override public void onSuccess(String data, String lastFour, MppPaymentNetwork network, MppBillingAddress address, List<String> tokenIds) {
      success(data, lastFour, network, address, tokenIds);
    }
    @Override public void onSuccess(MppGetTokensResponseData responseData) { success(responseData); }
    @Override public void onSuccess(MppGetTokenizationReceiptResponseData responseData) { success(responseData); }
    @Override public void onSuccess(List<MppTokenRequestor> tokenRequestors) { success(tokenRequestors); }
    @Override public void onSuccess(GooglePayTokenInfo tokenInfo) { success(tokenInfo); }
    /**
     * The boolean is boxed into value.
     */
    @Override public void onSuccess(boolean isTokenized) { success(isTokenized); }
    @Override public void onSuccess(String tokenReferenceId, String cardLastFour, MppPaymentNetwork paymentNetwork) {
      success(tokenReferenceId, cardLastFour, paymentNetwork);
    }
    /**
     * A success without data records the string "done", so the printed answer still shows a value.
     */
    @Override public void onSuccess() { success("done"); }
    @Override public void onSuccess(String tokenReferenceId) { success(tokenReferenceId); }
    @Override public void onSuccess(PendingIntent pendingIntent) { success(pendingIntent); }
    /**
     * A failure sets only error, so value keeps whatever it held. toString reports the failure
     * because it checks error first.
     */
    @Override public void onFailure(MppError error) { this.error = error; done = true; }

    @Override
    public String toString() {
      return error != null ? "failure " + error.getCode() + " " + error.getName() + ": " + error.getMessage() : "success " + value;
    }
  }

  static void print(String call, Object result) {
    System.out.println(call + " -> " + result);
  }

  /**
   * Reads the share intent wrapped in the chooser and decodes its "opc" extra from Base64
   * (NO_WRAP) into UTF-8 text, which is printed next to the chooser title.
   */
  static String chooser(Intent chooser) {
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    return "title '" + chooser.getCharSequenceExtra(Intent.EXTRA_TITLE) + "', opc "
        + new String(Base64.decode(share.getStringExtra("opc"), Base64.NO_WRAP), StandardCharsets.UTF_8);
  }

  /**
   * Only MppException is caught, and it is reported with its error code and message. Any other
   * exception still propagates and fails the test.
   */
  static String blocking(Call call) {
    try {
      return "returned " + call.run();
    } catch (MppException e) {
      return "threw " + e.getMppError().getCode() + " " + e.getMessage();
    }
  }

  /**
   * Like a Supplier, but allowed to throw the checked MppException, so lambdas passed to blocking
   * can call SDK methods that declare it.
   */
  interface Call {
    Object run() throws MppException;
  }

  @Test
  public void run() throws Exception {
    try (MppTokenService tokenService = new MppTokenService(MppTokenService.CONFIG_PORT)) {
      // card-1 with secret-1 is the card that every call made with card uses. Its network and last
      // four digits are what the tokenization answers can report.
      tokenService.addCard("card-1", "secret-1", "MASTERCARD", "4444");
      tokenService.addRequestor("MERCHANT01", "Example Shop", "MERCHANT", "shop-logo");
      tokenService.addRequestor("WALLET01", "Example Wallet", "WALLET", "wallet-logo");
      // The requestors refer to these assets by id, so getAsset on a requestor's image asset id
      // finds one. The 64 and 40 passed with the SVG match its width and height.
      tokenService.addAsset("shop-logo", "image/svg+xml",
          "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"64\" height=\"40\"><rect width=\"64\" height=\"40\" fill=\"#E8711A\"/></svg>"
              .getBytes(StandardCharsets.UTF_8), 64, 40);
      tokenService.addAsset("wallet-logo", "image/png", new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 32, 32);
      AppCompatActivity activity = Host.startActivity();
      // NFC is turned on with this HCE service component and the wallet package is installed, both
      // before MeaPushProvisioning is initialised.
      Host.nfc(activity, true, new ComponentName("com.google.android.gms", "com.google.android.gms.tapandpay.hce.service.TpHceService"));
      Host.install(activity, "com.google.android.apps.walletnfcrel");
      TapAndPayClient.setActiveWalletId("wallet-1");
      MppCardDataParameters card = MppCardDataParameters.withCardSecret("card-1", "secret-1");

      System.out.println("== Initialise and configure");
      // Called before initialize and wrapped in blocking, so a thrown MppException is printed
      // rather than ending the test. If nothing is thrown, the lambda returns null and "returned
      // null" is printed.
      print("checkWalletForCardToken before initialize", blocking(() -> {
        MeaPushProvisioning.GooglePay.checkWalletForCardToken(card, new Answer());
        return null;
      }));
      MeaPushProvisioning.initialize(activity);
      print("isInitialized", MeaPushProvisioning.isInitialized());
      print("Configuration", MeaPushProvisioning.Configuration.versionName() + " " + MeaPushProvisioning.Configuration.versionCode()
          + " " + MeaPushProvisioning.Configuration.buildType());
      // Both config names go through blocking, so the unknown one is printed whatever it does.
      print("loadConfig(mea_config_zilch_gps)", blocking(() -> {
        MeaPushProvisioning.Configuration.loadConfig("mea_config_zilch_gps");
        return "loaded";
      }));
      print("loadConfig(mea_config_unknown)", blocking(() -> {
        MeaPushProvisioning.Configuration.loadConfig("mea_config_unknown");
        return "loaded";
      }));

      System.out.println("== Token service: tokenization data, tokens, receipt, requestors, asset");
      // This call is not wrapped, so an MppException here propagates out of run and fails the
      // test.
      MppGetTokensResponseData none = MeaPushProvisioning.getGooglePayTokens(card, null, null, activity);
      print("getGooglePayTokens (blocking)", none);
      print("getSamsungPayTokenizationData (blocking)", blocking(() ->
          MeaPushProvisioning.getSamsungPayTokenizationData(card, "dm-1", "device-1", activity).getTokenReferenceIds()));
      Answer samsungData = new Answer();
      MeaPushProvisioning.getSamsungPayTokenizationData(card, "dm-1", "device-1", activity, samsungData);
      print("getSamsungPayTokenizationData", samsungData.await());
      Answer samsungTokens = new Answer();
      MeaPushProvisioning.getSamsungPayTokens(card, null, null, activity, samsungTokens);
      print("getSamsungPayTokens", samsungTokens.await());
      print("getSamsungPayTokens (blocking)", blocking(() -> MeaPushProvisioning.getSamsungPayTokens(card, null, null, activity)));
      print("getGooglePayTokenizationData (blocking)", blocking(() ->
          MeaPushProvisioning.getGooglePayTokenizationData(card, null, null, activity).getLastFourDigits()));
      Answer googleData = new Answer();
      MeaPushProvisioning.getGooglePayTokenizationData(card, null, null, activity, googleData);
      print("getGooglePayTokenizationData", googleData.await());
      Answer googleTokens = new Answer();
      MeaPushProvisioning.getGooglePayTokens(card, null, null, activity, googleTokens);
      print("getGooglePayTokens", googleTokens.await());
      // samsungData.value is the five-element list. Index 4 is the token id list, and its element
      // 0 is the token that the receipt calls use.
      String samsungToken = ((List<?>) ((List<?>) samsungData.value).get(4)).get(0).toString();
      print("getTokenizationReceipt (blocking)", blocking(() -> MeaPushProvisioning.getTokenizationReceipt(samsungToken, card, activity)));
      Answer receipt = new Answer();
      MeaPushProvisioning.getTokenizationReceipt(samsungToken, card, activity, receipt);
      print("getTokenizationReceipt", receipt.await());
      // Fetched by direct call so requestors can be reused: getAsset below takes the first
      // requestor's image asset id, and an empty asset array there would fail at asset[0].
      List<MppTokenRequestor> requestors = MeaPushProvisioning.getTokenRequestors(Arrays.asList("MERCHANT01", "WALLET01"));
      print("getTokenRequestors (blocking)", requestors);
      Answer requestorsById = new Answer();
      MeaPushProvisioning.getTokenRequestors(Collections.singletonList("MERCHANT01"), requestorsById);
      print("getTokenRequestors", requestorsById.await());
      List<ShareCardInfo> shared = Collections.singletonList(new ShareCardInfo("secret-1", activity.getPackageName()));
      print("getTokenRequestorsWithSecret (blocking)", blocking(() -> MeaPushProvisioning.getTokenRequestorsWithSecret(shared)));
      Answer withSecret = new Answer();
      MeaPushProvisioning.getTokenRequestorsWithSecret(shared, withSecret);
      print("getTokenRequestorsWithSecret", withSecret.await());
      MppMediaContent[] asset = MeaPushProvisioning.getAsset(requestors.get(0).getImageAssetId());
      print("getAsset (blocking)", Arrays.asList(asset) + " " + asset[0].getData().length + " bytes");
      Answer assetAnswer = new Answer();
      MeaPushProvisioning.getAsset("wallet-logo", assetAnswer);
      print("getAsset", assetAnswer.await());
      MeaPushProvisioning.sendUserToTokenRequestor(activity, "https://merchant.example/push", "https://merchant.example/web", "receipt-1",
          "myapp://done", true, null);
      // getNext removes the started intent from the shadow's queue, so later reads see only newer
      // starts.
      print("sendUserToTokenRequestor started", shadowOf(activity).getNextStartedActivityForResult().intent);

      System.out.println("== Bad input");
      // Unknown card id, wrong secret, unknown asset and unknown requestor are each tried. The
      // blocking calls are wrapped so each rejection is printed.
      print("getGooglePayTokens (unknown card)", blocking(() ->
          MeaPushProvisioning.getGooglePayTokens(MppCardDataParameters.withCardSecret("card-x", "s"), null, null, activity)));
      Answer badSecret = new Answer();
      MeaPushProvisioning.getGooglePayTokenizationData(MppCardDataParameters.withCardSecret("card-1", "wrong"), null, null, activity, badSecret);
      print("getGooglePayTokenizationData (wrong secret)", badSecret.await());
      print("getAsset (unknown id)", blocking(() -> MeaPushProvisioning.getAsset("no-logo")));
      print("getTokenRequestors (unknown id)", blocking(() -> MeaPushProvisioning.getTokenRequestors(Collections.singletonList("NOPE"))));
      // With a null listener there is nothing to wait on, so "ignored" is printed whatever the
      // call did.
      MeaPushProvisioning.getGooglePayTokens(card, null, null, activity, null);
      print("getGooglePayTokens (no listener)", "ignored");
      Answer noParameters = new Answer();
      // Null card parameters but a real listener, so the outcome arrives through Answer like any
      // other.
      MeaPushProvisioning.getSamsungPayTokens(null, null, null, activity, noParameters);
      print("getSamsungPayTokens (no card)", noParameters.await());

      System.out.println("== Google Pay");
      // Registered here and removed after the token dialogs, so it can print during the Google Pay
      // calls in between.
      GooglePayDataChangedListener changed = () -> System.out.println("  Google Pay data changed");
      MeaPushProvisioning.GooglePay.registerDataChangedListener(changed);
      print("isDefaultPaymentApplication", MeaPushProvisioning.GooglePay.isDefaultPaymentApplication(activity));
      Answer lookup = new Answer();
      MeaPushProvisioning.GooglePay.checkWalletForCardToken(card, lookup);
      // Checked before and after the push so the two answers can be compared.
      print("checkWalletForCardToken (before push)", lookup.await());
      Answer push = new Answer();
      MeaPushProvisioning.GooglePay.pushCard(card, "Example card", UserAddress.newBuilder().setName("Ada Lovelace").build(), activity, push);
      // pushCard starts the wallet activity for a result. The test waits for that start, takes it
      // off the queue and answers it.
      Host.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
      ShadowActivity.IntentForResult wallet = shadowOf(activity).getNextStartedActivityForResult();
      print("isPushCardRequestCode(" + wallet.requestCode + ")", MeaPushProvisioning.GooglePay.isPushCardRequestCode(wallet.requestCode));
      // The answer is RESULT_OK with a new intent carrying the launch intent's extras, passed back
      // under the same request code the push used.
      print("handleOnActivityResult", MeaPushProvisioning.GooglePay.handleOnActivityResult(wallet.requestCode, Activity.RESULT_OK,
          new Intent().putExtras(wallet.intent), activity));
      print("pushCard", push.await());
      // push.value is cast to a list, so the push success must arrive through a multi-argument
      // onSuccess. Element 0 is its first argument, taken as the token id.
      String tokenId = (String) ((List<?>) push.value).get(0);
      Answer lookupAfter = new Answer();
      MeaPushProvisioning.GooglePay.checkWalletForCardToken(card, lookupAfter);
      print("checkWalletForCardToken", lookupAfter.await());
      Answer byId = new Answer();
      MeaPushProvisioning.GooglePay.checkWalletForToken(MppPaymentNetwork.MASTERCARD, tokenId, byId);
      print("checkWalletForToken", byId.await());
      Answer tokenized = new Answer();
      MeaPushProvisioning.GooglePay.isTokenized("4444", "MASTERCARD", MppPaymentNetwork.MASTERCARD, tokenized);
      print("isTokenized(4444)", tokenized.await());
      // A one-element array lets the anonymous listener store the first registered token, because
      // a local variable it captures must be effectively final. tokens.get(0) throws on an empty
      // list.
      GooglePayTokenInfo[] registered = new GooglePayTokenInfo[1];
      MeaPushProvisioning.GooglePay.getRegisteredTokens(new GooglePayRegisteredTokensListener() {
        @Override public void onSuccess(List<GooglePayTokenInfo> tokens) {
          registered[0] = tokens.get(0);
          print("getRegisteredTokens", tokens);
        }
        @Override public void onFailure(MppError error) { print("getRegisteredTokens", error); }
      });
      Answer view = new Answer();
      MeaPushProvisioning.GooglePay.viewToken(tokenId, MppPaymentNetwork.MASTERCARD, view);
      print("viewToken", view.await());
      Answer tokenize = new Answer();
      // registered[0] is read without any wait after getRegisteredTokens, so it holds a token only
      // if that listener has already run.
      MeaPushProvisioning.GooglePay.tokenize(registered[0], "123456", activity, tokenize);
      print("tokenize", tokenize.await());
      Answer select = new Answer();
      MeaPushProvisioning.GooglePay.requestTokenSelectDialog(activity, registered[0], select);
      print("requestTokenSelectDialog", select.await());
      Answer delete = new Answer();
      MeaPushProvisioning.GooglePay.requestTokenDeleteDialog(activity, registered[0], delete);
      print("requestTokenDeleteDialog", delete.await());
      MeaPushProvisioning.GooglePay.removeDataChangedListener(changed);
      // Reuses the already consumed request code with a cancelled result while no push is pending;
      // "ignored" is printed whatever the call does.
      MeaPushProvisioning.GooglePay.handlePushCardOnActivityResult(wallet.requestCode, Activity.RESULT_CANCELED, null, activity);
      print("handlePushCardOnActivityResult (nothing pending)", "ignored");
      MeaPushProvisioning.GooglePay.setAsDefaultPaymentApplication(activity, 42);
      // 42 is passed as given, and the started intent is read from the for-result queue.
      print("setAsDefaultPaymentApplication started", shadowOf(activity).getNextStartedActivityForResult().intent);
      MeaPushProvisioning.GooglePay.sendUserToGooglePay(activity);
      // sendUserToGooglePay is read from the plain started-activity queue, not the for-result one.
      print("sendUserToGooglePay started", shadowOf(activity).getNextStartedActivity());

      System.out.println("== Issuer pay");
      // Issuer pay takes no listener: these three calls return their values directly.
      print("getPushApps", MeaPushProvisioning.IssuerPay.getPushApps(activity));
      print("getPushAppsCount", MeaPushProvisioning.IssuerPay.getPushAppsCount(activity));
      print("isPushAvailable", MeaPushProvisioning.IssuerPay.isPushAvailable(activity));
      // The share goes through a chooser, which chooser() unwraps to show its title and decoded
      // opc payload.
      MeaPushProvisioning.IssuerPay.pushCard(activity, "card-1", "com.example.wallet", "Share card");
      print("pushCard chooser", chooser(shadowOf(activity).getNextStartedActivity()));
      // The same call, with a card display name and an image URL added.
      MeaPushProvisioning.IssuerPay.pushCard(activity, "card-1", "com.example.wallet", "Share card", "Example card", "https://issuer.example/card.png");
      print("pushCard with details chooser", chooser(shadowOf(activity).getNextStartedActivity()));

      // delete comes last, and isInitialized is printed again to show its effect.
      MeaPushProvisioning.delete();
      print("isInitialized after delete", MeaPushProvisioning.isInitialized());
    }
  }
}
