// Stand-in for the VGS Collect SDK's ExpirationDateEditText: a card expiry date that has not passed.
package com.verygoodsecurity.vgscollect.widget;

import android.content.Context;

import com.verygoodsecurity.vgscollect.view.InputFieldView;
import com.verygoodsecurity.vgscollect.view.card.FieldType;
import com.verygoodsecurity.vgscollect.view.date.DatePickerMode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ExpirationDateEditText extends InputFieldView {
  private String dateRegex = "MM/yyyy";
  private String outputRegex = "MM/yyyy";

  public ExpirationDateEditText(Context context) {
    super(context);
  }

  public void setDateRegex(String regex) {
    dateRegex = regex;
  }

  public void setOutputRegex(String regex) {
    outputRegex = regex;
  }

  /**
   * The mode is ignored, so the date is always typed, while VGS Collect opens a date picker of
   * this mode.
   */
  public void setDatePickerMode(DatePickerMode mode) {
  }

  @Override
  public FieldType getFieldType() {
    return FieldType.CARD_EXPIRATION_DATE;
  }

  private Date parse() {
    SimpleDateFormat format = new SimpleDateFormat(dateRegex, Locale.US);
    format.setLenient(false);
    try {
      return text().length() == dateRegex.length() ? format.parse(text()) : null;
    } catch (ParseException e) {
      return null;
    }
  }

  /** Valid through the last day of its month. */
  @Override
  public boolean isValid() {
    Date date = parse();
    if (date == null) return false;
    Calendar end = Calendar.getInstance();
    end.setTime(date);
    end.add(Calendar.MONTH, 1);
    return end.getTime().after(new Date());
  }

  @Override
  public String getOutput() {
    Date date = parse();
    return date == null ? text() : new SimpleDateFormat(outputRegex, Locale.US).format(date);
  }
}
