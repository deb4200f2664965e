/*
 * Reads a card's token, secret and holder address from a JavaScript map and turns them into the
 * forms the two wallet libraries take: MppCardDataParameters for the card and a Tap and Pay
 * UserAddress for the holder.
 */
package com.talrevo.models;

import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.tapandpay.issuer.UserAddress;
import com.sybetra.mpp.MppCardDataParameters;

public class ZilchCard {
  public String id;
  public String secret;

  public String fullName;
  public String phoneNumber;
  public String addressFirstLine;
  public String addressSecondLine;
  public String postalCode;
  public String countryCode;

  public ZilchCard(ReadableMap params) {
    // Key names differ from field names: cardToken becomes id and cardSecret becomes secret.
    id = params.getString("cardToken");
    secret = params.getString("cardSecret");

    fullName = params.getString("fullName");
    phoneNumber = params.getString("phoneNumber");
    addressFirstLine = params.getString("addressFirstLine");
    addressSecondLine = params.getString("addressSecondLine");
    postalCode = params.getString("postalCode");
    countryCode = params.getString("countryCode");
  }

  public MppCardDataParameters getSybetraCardParams() {
    return MppCardDataParameters.withCardSecret(id, secret);
  }

  public UserAddress getUserAddress() {
    // Each address value is passed on as read, with no trimming or checks.
    return UserAddress.newBuilder()
      .setName(fullName)
      .setPhoneNumber(phoneNumber)
      .setAddress1(addressFirstLine)
      .setAddress2(addressSecondLine)
      .setPostalCode(postalCode)
      .setCountryCode(countryCode)
      .build();
  }
}
