/*
 * Builds the card number input for React Native: each created view is a text input layout whose
 * single child is a card number field, and React props are applied to that child, found at index
 * 0. createViewInstance must build the layout before the field, because the field is added to the
 * layout held in the shared field. Each new field is reported to the listener. Setting fieldName
 * gives the field an id equal to the hash of its name and asks the listener to rebind it, and
 * VGSManager.setValues finds the view by that id. The getters report on the most recently created
 * field only.
 */
package com.norlavik;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.annotation.NonNull;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.norlavik.util.ResourceUtil;
import com.verygoodsecurity.vgscollect.view.card.CardType;
import com.verygoodsecurity.vgscollect.view.card.icon.CardIconAdapter;
import com.verygoodsecurity.vgscollect.widget.VGSCardNumberEditText;
import com.verygoodsecurity.vgscollect.widget.VGSTextInputLayout;

/**
 * Wraps a card number field in a text input layout for React Native. The manager keeps only one
 * pair of views, so editText and vgsTextInputLayout always point at the most recently created
 * instance; the prop setters act on the field inside the view they are given.
 */
public class VGSCardTextFieldManager extends ViewGroupManager<VGSTextInputLayout> {

    /**
     * Overwritten by every createViewInstance call, so it refers to the last field built, not to
     * any particular mounted view.
     */
    private VGSCardNumberEditText editText;
    private VGSTextInputLayout vgsTextInputLayout;
    /**
     * Set once in the constructor; notified of each new field and of each field whose name is set.
     */
    private VGSOnCreateViewInstanceListener listener;

    VGSCardTextFieldManager(VGSOnCreateViewInstanceListener listener) {
        this.listener = listener;
    }

    @Override
    protected VGSTextInputLayout createViewInstance(ThemedReactContext reactContext) {
        // Order matters: the field builder adds the field to vgsTextInputLayout, which would still
        // be null, or the previous layout, if the layout were built second.
        createVGSTextInputLayout(reactContext);
        createVGSCardNumberEditText(reactContext);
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
        // Index 0 is the field added in createVGSCardNumberEditText, the only child added to the
        // layout. fieldName must be non-null because its hashCode is taken, and that hash is the
        // id VGSManager.setValues passes to findViewById, so two fields with the same name would
        // share an id.
        VGSCardNumberEditText editText = (VGSCardNumberEditText) v.getChildAt(0);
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
        VGSCardNumberEditText editText = (VGSCardNumberEditText) v.getChildAt(0);
        // The prop value goes through ResourceUtil.convertPxToDp before use, and only left and
        // right padding are set; top and bottom are forced to 0.
        int pxPadding = ResourceUtil.convertPxToDp(v.getContext(), padding);
        editText.setPadding(pxPadding, 0, pxPadding, 0);
    }

    @ReactProp(name = "fontSize")
    public void setFontSize(VGSTextInputLayout v, int fontSize) {
        VGSCardNumberEditText editText = (VGSCardNumberEditText) v.getChildAt(0);
        // The size is read as density-independent pixels, so a fontSize of 15 matches the default
        // set in createVGSCardNumberEditText.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
    }

    @ReactProp(defaultInt = 0, name = "corners")
    public void setBoxCornerRadius(VGSTextInputLayout v, int radius) {
        // All four corners take the same radius; when the prop is absent, React passes 0.
        v.setBoxCornerRadius(radius, radius, radius, radius);
    }

    private void createVGSCardNumberEditText(ThemedReactContext reactContext) {
        this.editText = new VGSCardNumberEditText(reactContext);
        // These are defaults that the fontSize and paddingHorizontal props can later override.
        this.editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        this.editText.setPadding(0, 0, 0, 0);
        // The brand icon slot sits at the end of the field, and the adapter below fills it with a
        // transparent drawable, so the slot stays empty whatever CardType is detected.
        this.editText.setCardBrandIconGravity(Gravity.END);
        // Digit groups are shown separated by a space, while the output divider is set to null.
        this.editText.setDivider(' ');
        this.editText.setOutputDivider(null);

        // Card brand icons are replaced with a transparent drawable
        CardIconAdapter defaultCardIconAdapter = new CardIconAdapter(reactContext) {
            @Override
            protected Drawable getIcon(CardType type, String fieldName, int fieldId, Rect bounds) {
                return new ColorDrawable(Color.TRANSPARENT);
            }
        };
        this.editText.setCardIconAdapter(defaultCardIconAdapter);
        vgsTextInputLayout.addView(this.editText);
        // The listener is told only after the field is inside the layout, so it receives a view
        // that already has a parent.
        listener.onCreateViewInstance(this.editText);
    }

    public VGSCardNumberEditText getEditTextInstance() {
        return editText;
    }

    public String getFieldName() {
        // Returns an empty string before any view has been created.
        return editText == null ? "" : editText.getFieldName();
    }

    @NonNull
    @Override
    public String getName() {
        return "VGSCardTextField";
    }
}
