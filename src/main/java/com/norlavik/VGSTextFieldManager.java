/*
 * Builds the React Native view VGSTextField: each view is a VGSTextInputLayout holding one
 * VGSEditText, which the @ReactProp setters look up as child 0 of the layout. createViewInstance
 * has to create the layout first, since the edit text is added to the layout stored in the field.
 * Only the latest layout and edit text are kept, so getEditTextInstance and getFieldName describe
 * the most recently created field, and VGSTextFieldModule reads its name from here. The listener
 * hears about each new edit text and again after every field-name change.
 */
package com.norlavik;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.norlavik.util.ResourceUtil;
import com.verygoodsecurity.vgscollect.widget.VGSEditText;
import com.verygoodsecurity.vgscollect.widget.VGSTextInputLayout;

public class VGSTextFieldManager extends ViewGroupManager<VGSTextInputLayout> {

  private VGSOnCreateViewInstanceListener listener;

  private VGSTextInputLayout vgsTextInputLayout;
  /**
   * Replaced on every createViewInstance call and null before the first.
   */
  private VGSEditText editText;

  VGSTextFieldManager(VGSOnCreateViewInstanceListener listener) {
    this.listener = listener;
  }

  @Override
  protected VGSTextInputLayout createViewInstance(ThemedReactContext reactContext) {
    // The layout must exist first, because createVGSEditText adds the edit text to
    // vgsTextInputLayout.
    createVGSTextInputLayout(reactContext);
    createVGSEditText(reactContext);
    return vgsTextInputLayout;
  }

  private void createVGSTextInputLayout(ThemedReactContext reactContext) {
    vgsTextInputLayout = new VGSTextInputLayout(reactContext);

    // States and colors are paired by index, and each state gets Color.TRANSPARENT.
    int[][] states = new int[][]{
      new int[]{android.R.attr.state_focused},
      new int[]{android.R.attr.state_hovered},
      new int[]{android.R.attr.state_enabled},
      new int[]{android.R.attr.state_enabled}
    };

    int[] colors = new int[]{
      Color.TRANSPARENT,
      Color.TRANSPARENT,
      Color.TRANSPARENT,
      Color.TRANSPARENT
    };

    ColorStateList colorStateList = new ColorStateList(states, colors);

    // The box stroke uses this list, so the outline does not show in the listed states.
    vgsTextInputLayout.setBoxStrokeColorStateList(colorStateList);
  }

  @ReactProp(name = "fieldName")
  public void setFieldName(VGSTextInputLayout view, String fieldName) {
    // Child 0 is the VGSEditText added in createVGSEditText, the only child this manager gives the
    // layout.
    VGSEditText editText = (VGSEditText) view.getChildAt(0);
    editText.setFieldName(fieldName);
    // After the rename, the listener receives the field again.
    listener.rebindView(editText);
  }

  @ReactProp(name = "hint")
  public void setHint(VGSTextInputLayout view, String hint) {
    view.setHint(hint);
  }

  @ReactProp(name = "paddingHorizontal")
  public void setPaddingHorizontal(VGSTextInputLayout view, int horizontalPadding) {
    VGSEditText editText = (VGSEditText) view.getChildAt(0);
    horizontalPadding = ResourceUtil.convertPxToDp(view.getContext(), horizontalPadding);
    editText.setPadding(horizontalPadding, 0, horizontalPadding, 0);
  }

  @ReactProp(name = "fontSize")
  public void setFontSize(VGSTextInputLayout view, int fontSize) {
    VGSEditText editText = (VGSEditText) view.getChildAt(0);
    // Size is in dip, the same unit as the default of 15 set at creation.
    editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
  }

  @ReactProp(name = "corners", defaultInt = 0)
  public void setBoxCornerRadius(VGSTextInputLayout view, int topLeftRadius) {
    // The corners value is applied to all four corners; 0 when the prop is absent.
    view.setBoxCornerRadius((float) topLeftRadius,
      (float) topLeftRadius,
      (float) topLeftRadius,
      (float) topLeftRadius);
  }

  private void createVGSEditText(ThemedReactContext reactContext) {
    editText = new VGSEditText(reactContext);
    editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
    editText.setPadding(0, 0, 0, 0);
    vgsTextInputLayout.addView(editText);
    // Runs only once the edit text is inside the layout.
    listener.onCreateViewInstance(editText);
  }

  public VGSEditText getEditTextInstance() {
    return editText;
  }

  public String getFieldName() {
    // An empty string is returned when no view has been created yet.
    if (editText == null) return "";
    return editText.getFieldName();
  }

  @Override
  public String getName() {
    return "VGSTextField";
  }
}
