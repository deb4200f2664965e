/*
 * Exposes PayButton to React Native as "PayButton". createViewInstance returns a view that wraps
 * its content and already holds the Samsung Pay button layout from its constructor, and the
 * disabled prop goes straight to PayButton.setDisabled.
 */
package com.talrevo;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class PayButtonManager extends SimpleViewManager<PayButton> {
  public static final String REACT_CLASS = "PayButton";

  @NonNull
  @Override
  public PayButton createViewInstance(@NonNull ThemedReactContext reactContext) {
    synchronized (reactContext) {
      PayButton view = new PayButton(reactContext);
      view.setLayoutParams(
          new ViewGroup.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT
          )
      );
      // This repeats the 50 px minimum that the PayButton constructor already sets.
      view.setMinimumHeight(50);
      return view;
    }
  }

  @ReactProp(name = "disabled")
  public void setDisabled(PayButton view, Boolean disabled) {
    view.setDisabled(disabled);
  }

  @NonNull
  @Override
  public String getName() {
    return REACT_CLASS;
  }
}
