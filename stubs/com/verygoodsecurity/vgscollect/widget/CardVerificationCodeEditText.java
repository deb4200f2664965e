// Stand-in for the VGS Collect SDK's CardVerificationCodeEditText: three or four digits.
package com.verygoodsecurity.vgscollect.widget;

import android.content.Context;

import com.verygoodsecurity.vgscollect.view.InputFieldView;
import com.verygoodsecurity.vgscollect.view.card.FieldType;

public class CardVerificationCodeEditText extends InputFieldView {
  public CardVerificationCodeEditText(Context context) {
    super(context);
  }

  @Override
  public FieldType getFieldType() {
    return FieldType.CVC;
  }

  @Override
  public boolean isValid() {
    return text().matches("\\d{3,4}");
  }
}
