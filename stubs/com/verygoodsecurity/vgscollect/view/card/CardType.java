// Stand-in for the VGS Collect SDK's CardType: card brands by number prefix and length.
package com.verygoodsecurity.vgscollect.view.card;

/**
 * Knows four brands besides UNKNOWN, while VGS Collect's CardType lists further brands.
 */
public enum CardType {
  VISA("Visa", "^4", 13, 19),
  MASTERCARD("Mastercard", "^(5[1-5]|2(2[2-9]|[3-6]\\d|7[01]|720))", 16, 16),
  AMERICAN_EXPRESS("American Express", "^3[47]", 15, 15),
  DISCOVER("Discover", "^(6011|65|64[4-9])", 16, 19),
  UNKNOWN("Unknown", "^$", 12, 19);

  private final String brandName;
  private final String prefix;
  private final int minLength;
  private final int maxLength;

  CardType(String brandName, String prefix, int minLength, int maxLength) {
    this.brandName = brandName;
    this.prefix = prefix;
    this.minLength = minLength;
    this.maxLength = maxLength;
  }

  public String getBrandName() {
    return brandName;
  }

  public static CardType of(String digits) {
    for (CardType type : values()) {
      if (java.util.regex.Pattern.compile(type.prefix).matcher(digits).find() && type != UNKNOWN) {
        return type;
      }
    }
    return UNKNOWN;
  }

  public boolean isValidLength(int length) {
    return length >= minLength && length <= maxLength;
  }
}
