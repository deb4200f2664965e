// Stand-in for the VGS Collect SDK's VGSCardNumberEditText: a card number with brand detection and checksum.
package com.verygoodsecurity.vgscollect.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import com.verygoodsecurity.vgscollect.core.model.state.FieldState;
import com.verygoodsecurity.vgscollect.view.InputFieldView;
import com.verygoodsecurity.vgscollect.view.card.CardType;
import com.verygoodsecurity.vgscollect.view.card.FieldType;
import com.verygoodsecurity.vgscollect.view.card.icon.CardIconAdapter;

public class VGSCardNumberEditText extends InputFieldView {
  private Character divider = ' ';
  private Character outputDivider = null;
  private int iconGravity = Gravity.START;
  private CardIconAdapter iconAdapter;

  public VGSCardNumberEditText(Context context) {
    super(context);
  }

  public void setDivider(Character divider) {
    this.divider = divider;
  }

  public void setOutputDivider(Character divider) {
    outputDivider = divider;
  }

  public void setCardBrandIconGravity(int gravity) {
    iconGravity = gravity;
  }

  public void setCardIconAdapter(CardIconAdapter adapter) {
    iconAdapter = adapter;
  }

  private String digits() {
    return text().replaceAll("\\D", "");
  }

  public CardType getCardType() {
    return CardType.of(digits());
  }

  /** Shows the number in groups of four with the divider and the brand's icon. */
  @Override
  protected void onTextUpdated() {
    // Groups every brand in fours, while VGS Collect groups by brand, as four, six and five digits
    // for American Express.
    String grouped = join(digits(), divider, 4, 8, 12, 16);
    if (!grouped.equals(getText().toString())) {
      setText(grouped);
      setSelection(grouped.length());
      return;
    }
    if (iconAdapter != null) {
      Drawable icon = iconAdapter.iconFor(getCardType(), getFieldName(), getId(), new Rect(0, 0, getLineHeight(), getLineHeight()));
      if (icon != null) icon.setBounds(0, 0, getLineHeight(), getLineHeight());
      setCompoundDrawablesRelative(iconGravity == Gravity.END ? null : icon, null, iconGravity == Gravity.END ? icon : null, null);
    }
  }

  @Override
  public FieldType getFieldType() {
    return FieldType.CARD_NUMBER;
  }

  /** The brand's length and the Luhn checksum. */
  @Override
  public boolean isValid() {
    String digits = digits();
    if (!getCardType().isValidLength(digits.length())) return false;
    int sum = 0;
    for (int i = 0; i < digits.length(); i++) {
      int d = digits.charAt(digits.length() - 1 - i) - '0';
      if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
      sum += d;
    }
    return sum % 10 == 0;
  }

  @Override
  public String getOutput() {
    return join(digits(), outputDivider, 4, 8, 12, 16);
  }

  @Override
  public FieldState getState() {
    return new FieldState.CardNumberState(getFieldName(), isValid(), getCardType().getBrandName());
  }
}
