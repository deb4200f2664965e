// Stand-in for the VGS Collect SDK's SSNEditText: a US social security number.
package com.verygoodsecurity.vgscollect.widget;

import android.content.Context;

import com.verygoodsecurity.vgscollect.view.InputFieldView;
import com.verygoodsecurity.vgscollect.view.card.FieldType;

public class SSNEditText extends InputFieldView {
  private Character outputDivider = '-';

  public SSNEditText(Context context) {
    super(context);
  }

  public void setOutputDivider(Character divider) {
    outputDivider = divider;
  }

  @Override
  public FieldType getFieldType() {
    return FieldType.SSN;
  }

  /** Nine digits; area 000, 666 and 9xx, group 00 and serial 0000 are never issued. */
  @Override
  public boolean isValid() {
    return text().matches("^(?!000|666|9\\d\\d)\\d{3}-?(?!00)\\d{2}-?(?!0000)\\d{4}$");
  }

  @Override
  public String getOutput() {
    return join(text().replaceAll("\\D", ""), outputDivider, 3, 5);
  }
}
