// Stand-in for the VGS Collect SDK's CardIconAdapter: gives the brand icon a card number field shows.
package com.verygoodsecurity.vgscollect.view.card.icon;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.verygoodsecurity.vgscollect.view.card.CardType;

public class CardIconAdapter {
  public CardIconAdapter(Context context) {
  }

  protected Drawable getIcon(CardType type, String fieldName, int fieldId, Rect bounds) {
    return null;
  }

  public Drawable iconFor(CardType type, String fieldName, int fieldId, Rect bounds) {
    return getIcon(type, fieldName, fieldId, bounds);
  }
}
