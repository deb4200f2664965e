// Stand-in for the VGS Collect SDK's VGSTextInputLayout: a box around one field with a hint.
package com.verygoodsecurity.vgscollect.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

public class VGSTextInputLayout extends FrameLayout {
  private final GradientDrawable box = new GradientDrawable();

  public VGSTextInputLayout(Context context) {
    super(context);
    setBackground(box);
  }

  public void setBoxStrokeColorStateList(ColorStateList colors) {
    box.setStroke(1, colors);
  }

  /**
   * Only hints a first child that is a text view, without VGS Collect's floating label.
   */
  public void setHint(CharSequence hint) {
    if (getChildCount() > 0 && getChildAt(0) instanceof android.widget.TextView) {
      ((android.widget.TextView) getChildAt(0)).setHint(hint);
    }
  }

  public void setBoxCornerRadius(float topStart, float topEnd, float bottomStart, float bottomEnd) {
    box.setCornerRadii(new float[]{topStart, topStart, topEnd, topEnd, bottomEnd, bottomEnd, bottomStart, bottomStart});
  }
}
