/*
 * Builds the expiration date input for React Native in the same shape as the card number manager:
 * a text input layout holding one date field as its first child, with React props applied to that
 * child. createViewInstance builds the layout first because the field is added to the layout
 * field. Setting fieldName gives the field an id equal to the hash of its name, which is the id
 * VGSManager.setValues looks up, and asks the listener to rebind it. New fields are reported to
 * the listener when created.
 */
package com.norlavik;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.annotation.NonNull;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.norlavik.util.ResourceUtil;
import com.verygoodsecurity.vgscollect.view.date.DatePickerMode;
import com.verygoodsecurity.vgscollect.widget.ExpirationDateEditText;
import com.verygoodsecurity.vgscollect.widget.VGSTextInputLayout;

/**
 * Wraps an expiration date field in a text input layout. Only the most recently created pair of
 * views is kept; the prop setters act on the field inside the view they are given.
 */
public class VGSExpDateTextFieldManager extends ViewGroupManager<VGSTextInputLayout> {

    /**
     * Replaced on each createViewInstance, so getEditTextInstance and getFieldName describe the
     * latest field only.
     */
    private ExpirationDateEditText editText;
    private VGSTextInputLayout vgsTextInputLayout;
    private VGSOnCreateViewInstanceListener listener;

    VGSExpDateTextFieldManager(VGSOnCreateViewInstanceListener listener) {
        this.listener = listener;
    }

    @Override
    protected VGSTextInputLayout createViewInstance(ThemedReactContext reactContext) {
        // The layout must exist before the date field, which is added to it.
        createVGSTextInputLayout(reactContext);
        createExpirationDateEditText(reactContext);
        return vgsTextInputLayout;
    }

    private void createVGSTextInputLayout(ThemedReactContext reactContext) {
        vgsTextInputLayout = new VGSTextInputLayout(reactContext);
        // Box stroke stays transparent in every state
        int[][] states = new int[][]{
            new int[]{ android.R.attr.state_focused },
            new int[]{ android.R.attr.state_hovered },
            new int[]{ android.R.attr.state_enabled },
            new int[]{ android.R.attr.state_enabled },
        };
        int[] colors = new int[]{
            Color.TRANSPARENT,
            Color.TRANSPARENT,
            Color.TRANSPARENT,
            Color.TRANSPARENT
        };
        ColorStateList strokeColors = new ColorStateList(states, colors);
        vgsTextInputLayout.setBoxStrokeColorStateList(strokeColors);
    }

    @ReactProp(name = "fieldName")
    public void setFieldName(VGSTextInputLayout v, String fieldName) {
        // The cast relies on the date field being child 0. fieldName must be non-null for
        // hashCode, and the hash becomes the view id that VGSManager finds through findViewById.
        ExpirationDateEditText editText = (ExpirationDateEditText) v.getChildAt(0);
        editText.setId(fieldName.hashCode());
        editText.setFieldName(fieldName);
        listener.rebindView(editText);
    }

    @ReactProp(name = "hint")
    public void setHint(VGSTextInputLayout v, String hint) {
        v.setHint(hint);
    }

    @ReactProp(name = "paddingHorizontal")
    public void setPaddingHorizontal(VGSTextInputLayout v, int padding) {
        ExpirationDateEditText editText = (ExpirationDateEditText) v.getChildAt(0);
        // Only horizontal padding is set, after ResourceUtil.convertPxToDp; vertical padding stays
        // 0.
        int pxPadding = ResourceUtil.convertPxToDp(v.getContext(), padding);
        editText.setPadding(pxPadding, 0, pxPadding, 0);
    }

    @ReactProp(name = "fontSize")
    public void setFontSize(VGSTextInputLayout v, int fontSize) {
        ExpirationDateEditText editText = (ExpirationDateEditText) v.getChildAt(0);
        // Units are dip, matching the default of 15 set when the field is built.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
    }

    @ReactProp(defaultInt = 0, name = "corners")
    public void setBoxCornerRadius(VGSTextInputLayout v, int radius) {
        // Every corner gets the same radius, which is 0 when the prop is absent.
        v.setBoxCornerRadius(radius, radius, radius, radius);
    }

    private void createExpirationDateEditText(ThemedReactContext reactContext) {
        this.editText = new ExpirationDateEditText(reactContext);
        this.editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        this.editText.setPadding(0, 0, 0, 0);
        // Input and output share the MM/yy pattern, so March 2027 is typed and sent as 03/27.
        this.editText.setDateRegex("MM/yy");
        this.editText.setOutputRegex("MM/yy");
        // Date picking uses the SPINNER mode of DatePickerMode.
        this.editText.setDatePickerMode(DatePickerMode.SPINNER);
        this.vgsTextInputLayout.addView(editText);
        // The field is reported only after it has been added to the layout.
        this.listener.onCreateViewInstance(this.editText);
    }

    public ExpirationDateEditText getEditTextInstance() {
        return editText;
    }

    public String getFieldName() {
        // Returns an empty string until the first view is created.
        return editText == null ? "" : editText.getFieldName();
    }

    @NonNull
    @Override
    public String getName() {
        return "VGSExpDateTextField";
    }
}
