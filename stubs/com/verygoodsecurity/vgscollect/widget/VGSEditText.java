// Stand-in for the VGS Collect SDK's VGSEditText: a free-text field, valid when not empty.
package com.verygoodsecurity.vgscollect.widget;

import android.content.Context;

import com.verygoodsecurity.vgscollect.view.InputFieldView;
import com.verygoodsecurity.vgscollect.view.card.FieldType;

public class VGSEditText extends InputFieldView {
  public VGSEditText(Context context) {
    super(context);
  }

  @Override
  public FieldType getFieldType() {
    return FieldType.INFO;
  }

  @Override
  public boolean isValid() {
    return !text().isEmpty();
  }
}
