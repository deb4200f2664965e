/*
 * Builds the React Native view for a card verification code input: a VGSTextInputLayout whose only
 * child is a CardVerificationCodeEditText. createViewInstance makes the layout, then the field,
 * and reports the field to the listener so it is bound at once; the fieldName prop later rebinds
 * it. The prop setters reach the field through getChildAt(0), which depends on that single child.
 * VGSCVCTextFieldModule reads getFieldName to pass the latest field's name to JavaScript.
 */
package com.norlavik;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.norlavik.util.ResourceUtil;
import com.verygoodsecurity.vgscollect.widget.CardVerificationCodeEditText;
import com.verygoodsecurity.vgscollect.widget.VGSTextInputLayout;

/**
 * View manager for the CVC input. editText and vgsTextInputLayout are replaced on each
 * createViewInstance; the prop setters act on the field inside the view they are given.
 */
public class VGSCVCTextFieldManager extends ViewGroupManager<VGSTextInputLayout> {
  private VGSTextInputLayout vgsTextInputLayout;
  private CardVerificationCodeEditText editText;
  private VGSOnCreateViewInstanceListener listener;

  VGSCVCTextFieldManager(VGSOnCreateViewInstanceListener listener) {
    this.listener = listener;
  }

  @Override
  protected VGSTextInputLayout createViewInstance(ThemedReactContext reactContext) {
    // Layout first, because the field creator adds its view to vgsTextInputLayout.
    createVGSTextInputLayout(reactContext);
    createCardVerificationCodeEditText(reactContext);
    return vgsTextInputLayout;
  }

  private void createVGSTextInputLayout(ThemedReactContext reactContext) {
    vgsTextInputLayout = new VGSTextInputLayout(reactContext);
    // Every listed state maps to transparent, so the box draws no stroke whether focused, hovered
    // or idle.
    int[][] states = new int[][]{
      new int[]{android.R.attr.state_focused},
      new int[]{android.R.attr.state_hovered},
      new int[]{android.R.attr.state_enabled},
      new int[]{android.R.attr.state_enabled},
    };
    ColorStateList strokeColors = new ColorStateList(
      states,
      new int[]{Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT}
    );
    vgsTextInputLayout.setBoxStrokeColorStateList(strokeColors);
  }

  @ReactProp(name = "fieldName")
  public void setFieldName(VGSTextInputLayout view, String fieldName) {
    CardVerificationCodeEditText editText = (CardVerificationCodeEditText) view.getChildAt(0);
    // The id is derived from the name, so two fields with the same name get the same id; a null
    // name throws NullPointerException here.
    editText.setId(fieldName.hashCode());
    editText.setFieldName(fieldName);
    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    // The field was first bound in createViewInstance before it had a name, so it is unbound and
    // bound again now that it has one.
    listener.rebindView(editText);
  }

  @ReactProp(name = "hint")
  public void setHint(VGSTextInputLayout view, String hint) {
    view.setHint(hint);
  }

  @ReactProp(name = "paddingHorizontal")
  public void setPaddingHorizontal(VGSTextInputLayout view, int paddingHorizontal) {
    CardVerificationCodeEditText editText = (CardVerificationCodeEditText) view.getChildAt(0);
    // Only left and right padding follow the prop, after conversion by ResourceUtil.convertPxToDp;
    // top and bottom stay zero.
    int padding = ResourceUtil.convertPxToDp(view.getContext(), paddingHorizontal);
    editText.setPadding(padding, 0, padding, 0);
  }

  @ReactProp(name = "fontSize")
  public void setFontSize(VGSTextInputLayout view, int fontSize) {
    CardVerificationCodeEditText editText = (CardVerificationCodeEditText) view.getChildAt(0);
    editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
  }

  @ReactProp(name = "corners", defaultInt = 0)
  public void setBoxCornerRadius(VGSTextInputLayout view, int cornersDp) {
    view.setBoxCornerRadius(cornersDp, cornersDp, cornersDp, cornersDp);
  }

  private void createCardVerificationCodeEditText(ThemedReactContext reactContext) {
    editText = new CardVerificationCodeEditText(reactContext);
    editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
    editText.setPadding(0, 0, 0, 0);
    vgsTextInputLayout.addView(editText);
    listener.onCreateViewInstance(editText);
  }

  public CardVerificationCodeEditText getEditTextInstance() {
    return editText;
  }

  public String getFieldName() {
    // Empty string until a view has been created; afterwards only the most recently created field
    // is reported.
    if (editText == null) {
      return "";
    }
    return editText.getFieldName();
  }

  @Override
  public String getName() {
    return "VGSCVCTextField";
  }
}
