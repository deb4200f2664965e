// Stand-in storage of the Google Pay wallet's tokens (part of the TapAndPay stand-in).
package com.google.android.gms.tapandpay.issuer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WalletTokens {
  private static final List<TokenInfo> tokens = new CopyOnWriteArrayList<>();

  public static List<TokenInfo> all() {
    return tokens;
  }

  public static void clear() {
    tokens.clear();
  }

  public static void add(String id, String issuerName, String lastFour, int network, int tsp, int state) {
    remove(tsp, id);
    tokens.add(new TokenInfo(id, issuerName, lastFour, network, tsp, state));
  }

  public static TokenInfo find(int tsp, String id) {
    for (TokenInfo token : tokens) {
      if (token.tokenServiceProvider == tsp && token.issuerTokenId.equals(id)) {
        return token;
      }
    }
    return null;
  }

  public static boolean remove(int tsp, String id) {
    return tokens.remove(find(tsp, id));
  }

  public static void setState(TokenInfo token, int state) {
    token.tokenState = state;
  }

  public static void makeDefault(TokenInfo token) {
    for (TokenInfo t : tokens) {
      t.isDefaultToken = t == token;
    }
  }
}
