/*
 * Static entry point that forwards calls to MppProvisioner and ApiClient. initialize creates one
 * shared MppProvisioner and stores it in a static field. Methods reached through getInstance
 * (delete and most of GooglePay) throw NOT_INITIALIZED until then, while calls routed to static
 * MppProvisioner or ApiClient methods work without it. Most operations come in pairs: a blocking
 * form that returns the result and throws MppException, and a form that reports through a
 * listener. The nested classes group build information, Google Pay wallet operations and pushing
 * cards to other apps.
 */
package com.sybetra.mpp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.NetworkOnMainThreadException;

import com.google.android.gms.tapandpay.issuer.UserAddress;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class MeaPushProvisioning
{
  /**
   * Assigned in initialize from getApplicationContext, so it holds the application-wide context
   * and not the Activity or other context passed in.
   */
  private static Context appContext;
  /**
   * The one shared provisioner; null means not initialized. Written by setInstance and cleared by
   * delete.
   */
  private static MppProvisioner instance;
  private static final String logTag = MeaPushProvisioning.class.getSimpleName();

  // Guards initialize() against concurrent calls
  private static Semaphore initLock = new Semaphore(1);

  private MeaPushProvisioning()
  {
  }

  /**
   * Calling delete before initialize, or twice, throws NOT_INITIALIZED from getInstance. release
   * runs first, so if it throws, instance stays set.
   */
  public static void delete()
    throws MppException
  {
    getInstance().release();
    instance = null;
  }

  /**
   * The declared NetworkOnMainThreadException is the Android signal that this call does network
   * work and must not run on the main thread.
   */
  public static MppMediaContent[] getAsset(String assetId)
    throws MppException, NetworkOnMainThreadException
  {
    return ApiClient.getAsset(assetId);
  }

  /**
   * Asynchronous overload: results and errors go to the listener instead of being returned or
   * thrown.
   */
  public static void getAsset(String assetId, MppGetAssetListener listener)
  {
    ApiClient.getAsset(assetId, listener);
  }

  /**
   * The Google Pay and Samsung Pay variants below differ only in the MppSession constant passed to
   * MppProvisioner.
   */
  public static MppGetOemTokenizationDataResponseData getGooglePayTokenizationData(MppCardDataParameters cardDataParameters, String tokenId, String cardId, Context context)
    throws MppException, NetworkOnMainThreadException
  {
    return MppProvisioner.getOemTokenizationDataSync(MppSession.GOOGLE_PAY, cardDataParameters, tokenId, cardId, context);
  }

  public static void getGooglePayTokenizationData(MppCardDataParameters cardDataParameters, String tokenId, String cardId, Context context, MppGetOemTokenizationDataListener listener)
  {
    MppProvisioner.getOemTokenizationData(MppSession.GOOGLE_PAY, cardDataParameters, tokenId, cardId, context, listener);
  }

  public static MppGetTokensResponseData getGooglePayTokens(MppCardDataParameters cardDataParameters, String tokenId, String clientWalletAccountId, Context context)
    throws MppException, NetworkOnMainThreadException
  {
    return MppProvisioner.getTokensSync(MppSession.GOOGLE_PAY, cardDataParameters, tokenId, clientWalletAccountId, context);
  }

  public static void getGooglePayTokens(MppCardDataParameters cardDataParameters, String tokenId, String clientWalletAccountId, Context context, MppGetTokensListener listener)
  {
    MppProvisioner.getTokens(MppSession.GOOGLE_PAY, cardDataParameters, tokenId, clientWalletAccountId, context, listener);
  }

  public static MppGetOemTokenizationDataResponseData getSamsungPayTokenizationData(MppCardDataParameters cardDataParameters, String tokenId, String cardId, Context context)
    throws MppException, NetworkOnMainThreadException
  {
    return MppProvisioner.getOemTokenizationDataSync(MppSession.SAMSUNG_PAY, cardDataParameters, tokenId, cardId, context);
  }

  public static void getSamsungPayTokenizationData(MppCardDataParameters cardDataParameters, String tokenId, String cardId, Context context, MppGetOemTokenizationDataListener listener)
  {
    MppProvisioner.getOemTokenizationData(MppSession.SAMSUNG_PAY, cardDataParameters, tokenId, cardId, context, listener);
  }

  public static MppGetTokensResponseData getSamsungPayTokens(MppCardDataParameters cardDataParameters, String tokenId, String clientWalletAccountId, Context context)
    throws MppException, NetworkOnMainThreadException
  {
    return MppProvisioner.getTokensSync(MppSession.SAMSUNG_PAY, cardDataParameters, tokenId, clientWalletAccountId, context);
  }

  public static void getSamsungPayTokens(MppCardDataParameters cardDataParameters, String tokenId, String clientWalletAccountId, Context context, MppGetTokensListener listener)
  {
    MppProvisioner.getTokens(MppSession.SAMSUNG_PAY, cardDataParameters, tokenId, clientWalletAccountId, context, listener);
  }

  /**
   * The sync form calls its first argument tokenId and the async form calls it receiptId; both
   * pass it to ApiClient in the same position.
   */
  public static MppGetTokenizationReceiptResponseData getTokenizationReceipt(String tokenId, MppCardDataParameters cardDataParameters, Context context)
    throws MppException, NetworkOnMainThreadException
  {
    return ApiClient.getTokenizationReceipt(tokenId, cardDataParameters, context);
  }

  public static void getTokenizationReceipt(String receiptId, MppCardDataParameters cardDataParameters, Context context, MppGetTokenizationReceiptListener listener)
  {
    ApiClient.getTokenizationReceipt(receiptId, cardDataParameters, context, listener);
  }

  public static List<MppTokenRequestor> getTokenRequestors(List<String> tokenRequestorIds)
    throws MppException, NetworkOnMainThreadException
  {
    return ApiClient.getTokenRequestors(tokenRequestorIds);
  }

  public static void getTokenRequestors(List<String> tokenRequestorIds, MppGetTokenRequestorsListener listener)
  {
    ApiClient.getTokenRequestors(tokenRequestorIds, listener);
  }

  public static List<MppTokenRequestor> getTokenRequestorsWithSecret(List<ShareCardInfo> shareCardInfos)
    throws MppException, NetworkOnMainThreadException
  {
    return ApiClient.getTokenRequestorsWithSecret(shareCardInfos);
  }

  public static void getTokenRequestorsWithSecret(List<ShareCardInfo> shareCardInfos, MppGetTokenRequestorsListener listener)
  {
    ApiClient.getTokenRequestorsWithSecret(shareCardInfos, listener);
  }

  /**
   * Repeated calls are no-ops once an instance exists. If CoreInitializer.prepare returns false,
   * the method returns without an exception and isInitialized stays false. The finally block
   * releases the lock on every path, including exceptions.
   */
  public static void initialize(Context context)
    throws MppException
  {
    try
    {
      acquireInitLock();
      // The check sits after acquiring the lock, so two concurrent callers cannot both build a
      // provisioner.
      if (instance != null)
        return;
      if (!CoreInitializer.prepare(context, null))
        return;
      // The assignment stores the application context and passes that same value to
      // MppProvisioner.initialize.
      setInstance(MppProvisioner.initialize(appContext = context.getApplicationContext()));
    }
    finally
    {
      releaseInitLock();
    }
  }

  /**
   * True only between a successful initialize and the next delete.
   */
  public static boolean isInitialized()
  {
    return instance != null;
  }

  /**
   * Routed to a static MppProvisioner method, so it works without initialize.
   */
  public static void sendUserToTokenRequestor(Activity activity, String issuerUrl, String fallbackUrl, String pushAccountReceipts, String callbackUrl,
                                              Boolean completeIssuerAppActivation, Boolean completeWebsiteActivation)
    throws MppException
  {
    MppProvisioner.openPaymentUrl(activity, issuerUrl, fallbackUrl, pushAccountReceipts, callbackUrl, completeIssuerAppActivation, completeWebsiteActivation);
  }

  static void setInstance(MppProvisioner provisioner)
  {
    instance = provisioner;
  }

  /**
   * Gate used by every instance-backed method. It throws NOT_INITIALIZED instead of returning
   * null.
   */
  static MppProvisioner getInstance()
    throws MppException
  {
    if (instance == null)
    {
      throw new MppException("MeaPushProvisioning is not initialized", MppErrorCode.NOT_INITIALIZED.getCode());
    }
    return instance;
  }

  /**
   * Waits up to 15 seconds for the single permit. On interruption it logs and restores the
   * thread's interrupt flag so callers further up can still see it.
   */
  private static void acquireInitLock()
  {
    try
    {
      initLock.tryAcquire(15L, TimeUnit.SECONDS);
    }
    catch (InterruptedException e)
    {
      MppLogger.log(logTag, e);
      Thread.currentThread().interrupt();
    }
  }

  private static void releaseInitLock()
  {
    // Releasing only when no permit is free keeps the count at most one, even if releaseInitLock
    // runs without a matching acquire.
    if (initLock.availablePermits() == 0)
      initLock.release();
  }

  /**
   * Build type, version and config loading. loadConfig passes the bundle id straight to
   * ConfigLoader.
   */
  public static class Configuration
  {
    public static String buildType()
    {
      return "release";
    }

    public static void loadConfig(String bundleId)
      throws MppException
    {
      ConfigLoader.load(bundleId);
    }

    /**
     * versionName ends in the same number that versionCode returns (117); change both together.
     */
    public static String versionName() {
      return "mpp-prod-1.3.2-117";
    }

    public static int versionCode() {
      return 117;
    }
  }

  /**
   * Google Pay wallet operations. Calls that go through getInstance throw NOT_INITIALIZED before
   * initialize. isDefaultPaymentApplication, sendUserToGooglePay and
   * setAsDefaultPaymentApplication use static MppProvisioner methods and do not need it.
   */
  public static class GooglePay
  {
    public static void checkWalletForCardToken(MppCardDataParameters cardInfo, GooglePayTokenListener callback)
      throws MppException
    {
      MeaPushProvisioning.getInstance().getToken(cardInfo, callback);
    }

    public static void checkWalletForToken(MppPaymentNetwork tokenServiceProvider, String tokenReferenceId, GooglePayTokenListener callback)
      throws MppException
    {
      MeaPushProvisioning.getInstance().getTokenById(tokenServiceProvider, tokenReferenceId, callback);
    }

    public static void getRegisteredTokens(GooglePayRegisteredTokensListener listener)
      throws MppException
    {
      MeaPushProvisioning.getInstance().getRegisteredTokens(listener);
    }

    /**
     * Returns the provisioner's boolean from handleActivityResult. The deprecated variant below
     * makes the same call but discards that result.
     */
    public static boolean handleOnActivityResult(int requestCode, int resultCode, Intent data, Activity activity)
      throws MppException
    {
      return MeaPushProvisioning.getInstance().handleActivityResult(requestCode, resultCode, data, activity);
    }

    @Deprecated
    public static void handlePushCardOnActivityResult(int requestCode, int resultCode, Intent data, Activity activity)
      throws MppException
    {
      MeaPushProvisioning.getInstance().handleActivityResult(requestCode, resultCode, data, activity);
    }

    public static boolean isDefaultPaymentApplication(Context context)
      throws MppException
    {
      return MppProvisioner.isDefaultPaymentApplication(context);
    }

    @Deprecated
    public static boolean isPushCardRequestCode(int requestCode)
      throws MppException
    {
      // Needs an initialized instance, unlike the static default-payment-app checks.
      return MeaPushProvisioning.getInstance().isPushCardRequestCode(requestCode);
    }

    public static void isTokenized(String mpan, String brand, MppPaymentNetwork tokenServiceProvider, GooglePayIsTokenizedListener listener)
      throws MppException
    {
      MeaPushProvisioning.getInstance().isTokenized(mpan, brand, tokenServiceProvider, listener);
    }

    public static void pushCard(MppCardDataParameters cardInfo, String cardholderName, UserAddress userAddress, Activity activity, MppPushCardToGooglePayListener callback)
      throws MppException
    {
      MeaPushProvisioning.getInstance().pushCardToGooglePay(cardInfo, cardholderName, userAddress, activity, callback);
    }

    /**
     * Paired with removeDataChangedListener. Both go through the shared provisioner, so the same
     * listener object must be passed to remove it.
     */
    public static void registerDataChangedListener(GooglePayDataChangedListener listener)
      throws MppException
    {
      MeaPushProvisioning.getInstance().addDataChangedListener(listener);
    }

    public static void removeDataChangedListener(GooglePayDataChangedListener listener)
      throws MppException
    {
      MeaPushProvisioning.getInstance().removeDataChangedListener(listener);
    }

    public static void requestTokenDeleteDialog(Activity activity, GooglePayTokenInfo tokenInfo, GooglePayTokenDeleteListener callback)
      throws MppException
    {
      MeaPushProvisioning.getInstance().deleteToken(activity, tokenInfo, callback);
    }

    public static void requestTokenSelectDialog(Activity activity, GooglePayTokenInfo tokenInfo, GooglePayTokenSelectListener callback)
      throws MppException
    {
      MeaPushProvisioning.getInstance().selectToken(activity, tokenInfo, callback);
    }

    public static void sendUserToGooglePay(Activity activity)
    {
      MppProvisioner.sendUserToGooglePay(activity);
    }

    /**
     * The requestCode is chosen by the caller, and the result arrives in that Activity's
     * onActivityResult.
     */
    public static void setAsDefaultPaymentApplication(Activity activity, int requestCode)
    {
      MppProvisioner.setAsDefaultPaymentApplication(activity, requestCode);
    }

    public static void tokenize(GooglePayTokenInfo tokenInfo, String otp, Activity activity, GooglePayTokenizeListener callback)
      throws MppException
    {
      MeaPushProvisioning.getInstance().tokenize(tokenInfo, otp, activity, callback);
    }

    public static void viewToken(String tokenReferenceId, MppPaymentNetwork tokenServiceProvider, GooglePayPendingIntentListener callback)
      throws MppException
    {
      MeaPushProvisioning.getInstance().getPendingIntent(tokenReferenceId, tokenServiceProvider, callback);
    }
  }

  /**
   * Pushing cards to other installed apps. Every method here calls static MppProvisioner methods,
   * so none needs initialize.
   */
  public static class IssuerPay
  {
    public static List<ResolveInfo> getPushApps(Context context)
    {
      return MppProvisioner.queryPushCardApps(context);
    }

    public static int getPushAppsCount(Context context)
    {
      // Runs the package query again rather than reusing a previous getPushApps result, so the
      // count reflects apps installed at call time.
      return MppProvisioner.queryPushCardApps(context).size();
    }

    public static boolean isPushAvailable(Context context)
    {
      return MppProvisioner.isPushCardAvailable(context);
    }

    public static void pushCard(Activity activity, String cardId, String appId, String title)
    {
      MppProvisioner.shareCardPayload(activity, title, cardId, appId);
    }

    /**
     * Unlike the four-argument overload, this one shares card details: the payload with a card
     * description and card image URL.
     */
    public static void pushCard(Activity activity, String cardId, String appId, String title, String cardDescription, String cardImageUrl)
    {
      MppProvisioner.shareCardDetails(activity, title, cardId, appId, cardDescription, cardImageUrl);
    }
  }
}
