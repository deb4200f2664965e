/*
 * Exposes AddToWalletButton to React Native under the name "AddToWalletButton". createViewInstance
 * builds an empty view that wraps its content, and the walletService prop is passed on to
 * setWalletService, which inflates the matching button layout.
 */
package com.talrevo;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class AddToWalletButtonManager extends SimpleViewManager<AddToWalletButton> {
  public static final String REACT_CLASS = "AddToWalletButton";

  @NonNull
  @Override
  public AddToWalletButton createViewInstance(@NonNull ThemedReactContext reactContext) {
    synchronized (reactContext) {
      AddToWalletButton view = new AddToWalletButton(reactContext);
      view.setLayoutParams(
          new ViewGroup.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT
          )
      );
      view.setMinimumHeight(50);
      return view;
    }
  }

  @ReactProp(name = "walletService")
  public void setWalletService(AddToWalletButton view, String walletService) {
    // When the prop is removed it arrives as null, and the view ignores null, so the current
    // button stays in place.
    view.setWalletService(walletService);
  }

  @NonNull
  @Override
  public String getName() {
    return REACT_CLASS;
  }
}
