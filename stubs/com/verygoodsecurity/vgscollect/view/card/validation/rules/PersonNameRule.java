// Stand-in for the VGS Collect SDK's PersonNameRule.
package com.verygoodsecurity.vgscollect.view.card.validation.rules;

public class PersonNameRule {
  private final String regex;
  private final int minLength;

  private PersonNameRule(String regex, int minLength) {
    this.regex = regex;
    this.minLength = minLength;
  }

  public boolean isValid(String text) {
    return text.length() >= minLength && (regex == null || text.matches(regex));
  }

  /**
   * No setAllowableMaxLength here, unlike the VGS builder, so names have no upper length bound.
   */
  public static class ValidationBuilder {
    private String regex;
    private int minLength;

    public ValidationBuilder setRegex(String regex) {
      this.regex = regex;
      return this;
    }

    public ValidationBuilder setAllowableMinLength(int minLength) {
      this.minLength = minLength;
      return this;
    }

    public PersonNameRule build() {
      return new PersonNameRule(regex, minLength);
    }
  }
}
