// Stand-in for the VGS Collect SDK's InputFieldView: an edit text with a field name, a validity rule and a submitted value.
package com.verygoodsecurity.vgscollect.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.verygoodsecurity.vgscollect.core.model.state.FieldState;
import com.verygoodsecurity.vgscollect.view.card.FieldType;

/**
 * An EditText whose text the app can read, calling the collector's hook after each change; VGS
 * Collect's InputFieldView is a layout that keeps the entered text from the app.
 */
public abstract class InputFieldView extends EditText {
  private String fieldName;
  private Runnable onStateChange;

  public InputFieldView(Context context) {
    super(context);
    addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        onTextUpdated();
        if (onStateChange != null) onStateChange.run();
      }
    });
  }

  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }

  public String getFieldName() {
    return fieldName;
  }

  /** Collector side: runs after every change of the text. */
  public void setOnStateChange(Runnable onStateChange) {
    this.onStateChange = onStateChange;
  }

  protected void onTextUpdated() {
  }

  protected String text() {
    return getText() == null ? "" : getText().toString().trim();
  }

  protected static String join(String digits, Character divider, int... groupEnds) {
    if (divider == null) return digits;
    StringBuilder out = new StringBuilder();
    int start = 0;
    for (int end : groupEnds) {
      if (digits.length() <= end) break;
      out.append(digits, start, end).append(divider);
      start = end;
    }
    return out.append(digits.substring(start)).toString();
  }

  public abstract FieldType getFieldType();

  public abstract boolean isValid();

  /** The value sent to the vault. */
  public String getOutput() {
    return text();
  }

  public FieldState getState() {
    return new FieldState(fieldName, getFieldType(), isValid());
  }
}
