// Stand-in for the VGS Collect SDK's PersonNameEditText: a card holder name checked by its rules.
package com.verygoodsecurity.vgscollect.widget;

import android.content.Context;

import com.verygoodsecurity.vgscollect.view.InputFieldView;
import com.verygoodsecurity.vgscollect.view.card.FieldType;
import com.verygoodsecurity.vgscollect.view.card.validation.rules.PersonNameRule;

import java.util.ArrayList;
import java.util.List;

public class PersonNameEditText extends InputFieldView {
  private final List<PersonNameRule> rules = new ArrayList<>();

  public PersonNameEditText(Context context) {
    super(context);
  }

  public void addRule(PersonNameRule rule) {
    rules.add(rule);
  }

  @Override
  public FieldType getFieldType() {
    return FieldType.CARD_HOLDER_NAME;
  }

  @Override
  public boolean isValid() {
    // Empty text always fails here; VGS Collect accepts it when the field is set not required.
    if (text().isEmpty()) return false;
    for (PersonNameRule rule : rules) {
      if (!rule.isValid(text())) return false;
    }
    return true;
  }
}
