// Stand-in for Google Pay's PushTokenizeRequest.
package com.google.android.gms.tapandpay.issuer;

public class PushTokenizeRequest {
  byte[] opaquePaymentCard;
  int network;
  int tokenServiceProvider;
  String lastDigits;

  public byte[] getOpaquePaymentCard() { return opaquePaymentCard; }
  public int getNetwork() { return network; }
  public int getTokenServiceProvider() { return tokenServiceProvider; }
  public String getLastDigits() { return lastDigits; }

  public static class Builder {
    private final PushTokenizeRequest request = new PushTokenizeRequest();

    public Builder setOpaquePaymentCard(byte[] v) { request.opaquePaymentCard = v; return this; }
    public Builder setNetwork(int v) { request.network = v; return this; }
    public Builder setTokenServiceProvider(int v) { request.tokenServiceProvider = v; return this; }
    /**
     * The display name and user address are dropped here, while the real builder keeps them in the
     * request.
     */
    public Builder setDisplayName(String v) { return this; }
    public Builder setLastDigits(String v) { request.lastDigits = v; return this; }
    public Builder setUserAddress(UserAddress v) { return this; }

    public PushTokenizeRequest build() {
      return request;
    }
  }
}
