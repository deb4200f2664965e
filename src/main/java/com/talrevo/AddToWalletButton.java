/*
 * A FrameLayout that shows one of two add-to-wallet button layouts, picked by setWalletService. It
 * has no children until that method gets a non-null value, and each later call replaces the button
 * it shows.
 */
package com.talrevo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Button for adding a card to the native Google or Samsung wallet.
 */
public class AddToWalletButton extends FrameLayout {

  public AddToWalletButton(@NonNull Context context) {
    super(context);
    init();
  }

  public AddToWalletButton(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public AddToWalletButton(
      @NonNull Context context,
      @Nullable AttributeSet attrs,
      int defStyleAttr
  ) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    // This minimum height is in pixels, so the view still takes 50 px while it has no children.
    this.setMinimumHeight(50);
  }

  public void setWalletService(String walletService) {
    if (walletService == null) {
      return;
    }

    this.removeAllViewsInLayout();
    // The match on "samsung" is exact and case-sensitive, and every other string gives the Google
    // Pay layout.
    boolean isSamsungPay = walletService.equals("samsung");
    int btnLayout = isSamsungPay ? R.layout.add_to_samsungpay_button : R.layout.add_to_googlepay_button;
    inflate(this.getContext(), btnLayout, this);
  }
}
