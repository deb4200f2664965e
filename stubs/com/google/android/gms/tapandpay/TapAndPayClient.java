// Stand-in for Google Pay's TapAndPayClient: an in-memory wallet that the device's part sets up.
package com.google.android.gms.tapandpay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.TokenInfo;
import com.google.android.gms.tapandpay.issuer.WalletTokens;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TapAndPayClient {
  private static String activeWalletId;
  private static final List<TapAndPay.DataChangedListener> listeners = new CopyOnWriteArrayList<>();

  /** Device side: the wallet id, or null when no Google Pay wallet is set up. */
  public static void setActiveWalletId(String walletId) {
    activeWalletId = walletId;
  }

  /** Device side: a wallet with no tokens. */
  public static void reset() {
    WalletTokens.clear();
    listeners.clear();
  }

  public Task<String> getActiveWalletId() {
    // Fails with an IllegalStateException, where the real client fails with an ApiException
    // carrying a status code.
    return activeWalletId != null ? Tasks.forResult(activeWalletId)
        : Tasks.forException(new IllegalStateException("No active wallet"));
  }

  public Task<List<TokenInfo>> listTokens() {
    return Tasks.forResult(new ArrayList<>(WalletTokens.all()));
  }

  public Task<TokenInfo> getTokenStatus(int tokenServiceProvider, String issuerTokenId) {
    TokenInfo token = WalletTokens.find(tokenServiceProvider, issuerTokenId);
    return token != null ? Tasks.forResult(token) : Tasks.forException(new IllegalArgumentException("Token not found"));
  }

  public Task<Boolean> isTokenized(String fpanLastFour, int network, int tokenServiceProvider) {
    for (TokenInfo token : WalletTokens.all()) {
      if (token.getFpanLastFour().equals(fpanLastFour) && token.getNetwork() == network
          && token.getTokenServiceProvider() == tokenServiceProvider) {
        return Tasks.forResult(true);
      }
    }
    return Tasks.forResult(false);
  }

  /** The wallet reads the card from the opaque payment card and answers through the activity result. */
  public void pushTokenize(Activity activity, PushTokenizeRequest request, int requestCode) {
    Intent intent = new Intent(TapAndPay.ACTION_PUSH_TOKENIZE);
    try {
      // The real wallet treats the card as opaque and shows its own screens, but this stub decodes
      // the card as Base64 JSON and adds an active token at once, notifying listeners before the
      // activity result is sent.
      JSONObject card = new JSONObject(new String(Base64.decode(request.getOpaquePaymentCard(), Base64.NO_WRAP), StandardCharsets.UTF_8));
      String tokenId = card.getString("tokenReferenceId");
      WalletTokens.add(tokenId, card.optString("issuerName"), request.getLastDigits(), request.getNetwork(),
          request.getTokenServiceProvider(), TapAndPay.TOKEN_STATE_ACTIVE);
      intent.putExtra(TapAndPay.EXTRA_ISSUER_TOKEN_ID, tokenId);
      notifyChanged();
    } catch (JSONException | IllegalArgumentException e) {
      intent.putExtra("error", "Invalid opaque payment card");
    }
    activity.startActivityForResult(intent, requestCode);
  }

  /**
   * Ignores the activity, display name and network and shows no screen; it only marks an existing
   * token active.
   */
  public Task<Void> tokenize(Activity activity, String issuerTokenId, int tokenServiceProvider, String displayName, int network) {
    TokenInfo token = WalletTokens.find(tokenServiceProvider, issuerTokenId);
    if (token == null) {
      return Tasks.forException(new IllegalArgumentException("Token not found"));
    }
    WalletTokens.setState(token, TapAndPay.TOKEN_STATE_ACTIVE);
    notifyChanged();
    return Tasks.forResult(null);
  }

  public Task<Void> requestDeleteToken(Activity activity, String issuerTokenId, int tokenServiceProvider) {
    if (!WalletTokens.remove(tokenServiceProvider, issuerTokenId)) {
      return Tasks.forException(new IllegalArgumentException("Token not found"));
    }
    notifyChanged();
    return Tasks.forResult(null);
  }

  public Task<Void> requestSelectToken(Activity activity, String issuerTokenId, int tokenServiceProvider) {
    TokenInfo token = WalletTokens.find(tokenServiceProvider, issuerTokenId);
    if (token == null) {
      return Tasks.forException(new IllegalArgumentException("Token not found"));
    }
    WalletTokens.makeDefault(token);
    notifyChanged();
    return Tasks.forResult(null);
  }

  public Task<PendingIntent> viewToken(Context context, String issuerTokenId, int tokenServiceProvider) {
    if (WalletTokens.find(tokenServiceProvider, issuerTokenId) == null) {
      return Tasks.forException(new IllegalArgumentException("Token not found"));
    }
    Intent intent = new Intent("com.google.android.gms.tapandpay.VIEW_TOKEN").putExtra(TapAndPay.EXTRA_ISSUER_TOKEN_ID, issuerTokenId);
    return Tasks.forResult(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
  }

  public void registerDataChangedListener(TapAndPay.DataChangedListener listener) {
    listeners.add(listener);
  }

  public void removeDataChangedListener(TapAndPay.DataChangedListener listener) {
    listeners.remove(listener);
  }

  private static void notifyChanged() {
    for (TapAndPay.DataChangedListener listener : listeners) {
      listener.onDataChanged();
    }
  }
}
