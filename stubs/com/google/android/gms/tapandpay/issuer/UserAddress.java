// Stand-in for Google Pay's UserAddress.
package com.google.android.gms.tapandpay.issuer;

/**
 * Unlike Google Pay's UserAddress, this stub has no getters, so the fields can be read only
 * through toString.
 */
public class UserAddress {
  private String name;
  private String phoneNumber;
  private String address1;
  private String address2;
  private String postalCode;
  private String countryCode;

  public static Builder newBuilder() {
    return new Builder();
  }

  @Override
  public String toString() {
    return name + ", " + address1 + ", " + address2 + ", " + postalCode + ", " + countryCode + ", " + phoneNumber;
  }

  public static class Builder {
    private final UserAddress address = new UserAddress();

    public Builder setName(String v) { address.name = v; return this; }
    public Builder setPhoneNumber(String v) { address.phoneNumber = v; return this; }
    public Builder setAddress1(String v) { address.address1 = v; return this; }
    public Builder setAddress2(String v) { address.address2 = v; return this; }
    public Builder setPostalCode(String v) { address.postalCode = v; return this; }
    public Builder setCountryCode(String v) { address.countryCode = v; return this; }

    public UserAddress build() {
      return address;
    }
  }
}
