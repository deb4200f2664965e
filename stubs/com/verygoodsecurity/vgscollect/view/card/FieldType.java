// Stand-in for the VGS Collect SDK's FieldType.
package com.verygoodsecurity.vgscollect.view.card;

public enum FieldType {
  INFO, SSN, CARD_NUMBER, CVC, CARD_HOLDER_NAME, CARD_EXPIRATION_DATE
}
