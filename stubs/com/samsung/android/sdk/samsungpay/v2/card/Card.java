// Stand-in for the Samsung Pay SDK's Card.
package com.samsung.android.sdk.samsungpay.v2.card;

import android.os.Bundle;

/**
 * Lacks the SDK's getCardBrand and getCardStatus.
 */
public class Card {
  private final String cardId;
  private final Bundle cardInfo;

  Card(String cardId, Bundle cardInfo) {
    this.cardId = cardId;
    this.cardInfo = cardInfo;
  }

  public String getCardId() {
    return cardId;
  }

  public Bundle getCardInfo() {
    return cardInfo;
  }
}
