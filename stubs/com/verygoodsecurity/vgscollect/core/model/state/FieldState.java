// Stand-in for the VGS Collect SDK's FieldState.
package com.verygoodsecurity.vgscollect.core.model.state;

import com.verygoodsecurity.vgscollect.view.card.FieldType;

/**
 * Keeps only name, type and validity; the VGS class also reports emptiness, focus and content
 * length.
 */
public class FieldState {
  private final String fieldName;
  private final FieldType fieldType;
  private final boolean valid;

  public FieldState(String fieldName, FieldType fieldType, boolean valid) {
    this.fieldName = fieldName;
    this.fieldType = fieldType;
    this.valid = valid;
  }

  public String getFieldName() {
    return fieldName;
  }

  public FieldType getFieldType() {
    return fieldType;
  }

  public boolean isValid() {
    return valid;
  }

  @Override
  public String toString() {
    return fieldName + "(" + fieldType + (valid ? ", valid)" : ", invalid)");
  }

  public static class CardNumberState extends FieldState {
    private final String cardBrand;

    public CardNumberState(String fieldName, boolean valid, String cardBrand) {
      super(fieldName, FieldType.CARD_NUMBER, valid);
      this.cardBrand = cardBrand;
    }

    public String getCardBrand() {
      return cardBrand;
    }
  }
}
