// Stand-in for the Samsung Pay SDK's CardManager: the in-memory wallet keeps each added card.
package com.samsung.android.sdk.samsungpay.v2.card;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps cards in one static list for all instances and answers each listener before returning; the
 * Samsung Pay SDK asks the Samsung Pay app and answers later.
 */
public class CardManager {
  private static final List<Card> cards = new CopyOnWriteArrayList<>();

  public CardManager(Context context, PartnerInfo partnerInfo) {
  }

  /** Device side: a wallet with no cards. */
  public static void reset() {
    cards.clear();
  }

  public void getAllCards(Bundle filters, GetCardListener listener) {
    String issuer = filters == null ? null : filters.getString("issuerName");
    List<Card> found = new ArrayList<>();
    for (Card card : cards) {
      if (issuer == null || issuer.equalsIgnoreCase(card.getCardInfo().getString("issuerName"))) {
        found.add(card);
      }
    }
    listener.onSuccess(found);
  }

  /** The wallet reads the card's issuer from the provisioning payload. */
  public void addCard(AddCardInfo info, AddCardListener listener) {
    String payload = info.cardDetail.getString("provisionPayload");
    try {
      JSONObject card = new JSONObject(new String(Base64.decode(payload, Base64.NO_WRAP), StandardCharsets.UTF_8));
      Bundle cardInfo = new Bundle();
      cardInfo.putString("issuerName", card.getString("issuerName"));
      Card added = new Card(card.getString("tokenReferenceId"), cardInfo);
      cards.add(added);
      listener.onSuccess(0, added);
    } catch (JSONException | IllegalArgumentException | NullPointerException e) {
      Bundle error = new Bundle();
      error.putString("reason", "Invalid provision payload");
      listener.onFail(-1, error);
    }
  }
}
