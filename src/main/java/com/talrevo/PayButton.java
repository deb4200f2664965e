package com.talrevo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Samsung Pay payment button.
 */
public class PayButton extends FrameLayout {

  public PayButton(@NonNull Context context) {
    super(context);
    init();
  }

  public PayButton(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public PayButton(
      @NonNull Context context,
      @Nullable AttributeSet attrs,
      int defStyleAttr
  ) {
    super(context, attrs, defStyleAttr);
    init();
  }

  /**
   * Inflates the Samsung Pay layout once at construction. The 50 minimum height matches
   * PayButtonManager.
   */
  private void init() {
    int payBtnLayout = R.layout.samsungpay_button;
    inflate(this.getContext(), payBtnLayout, this);

    this.setMinimumHeight(50);
  }

  /**
   * Visual only: alpha 0.5 when disabled, 1.0 otherwise (also when the prop is removed). The view's
   * enabled state is not changed.
   */
  public void setDisabled(Boolean disabled) {

    float alpha = Boolean.TRUE.equals(disabled) ? 0.5f : 1.0f;
    this.setAlpha(alpha);
  }
}
