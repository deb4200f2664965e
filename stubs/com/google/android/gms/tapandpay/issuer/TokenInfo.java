// Stand-in for Google Pay's TokenInfo: one token held by the wallet.
package com.google.android.gms.tapandpay.issuer;

public class TokenInfo {
  final String issuerTokenId;
  final String issuerName;
  final String fpanLastFour;
  final int network;
  final int tokenServiceProvider;
  /**
   * WalletTokens changes this in place, so a TokenInfo already handed out sees later changes,
   * unlike the real API's snapshots.
   */
  int tokenState;
  boolean isDefaultToken;

  TokenInfo(String issuerTokenId, String issuerName, String fpanLastFour, int network, int tokenServiceProvider, int tokenState) {
    this.issuerTokenId = issuerTokenId;
    this.issuerName = issuerName;
    this.fpanLastFour = fpanLastFour;
    this.network = network;
    this.tokenServiceProvider = tokenServiceProvider;
    this.tokenState = tokenState;
  }

  public String getIssuerTokenId() { return issuerTokenId; }
  public String getIssuerName() { return issuerName; }
  public String getFpanLastFour() { return fpanLastFour; }
  public int getNetwork() { return network; }
  public int getTokenServiceProvider() { return tokenServiceProvider; }
  public int getTokenState() { return tokenState; }
  public boolean getIsDefaultToken() { return isDefaultToken; }
}
