/*
 * Push status held both as public fields and as map entries written once in the constructor, so
 * later field changes don't reach the map; getMap hands out a copy of those entries.
 */
package com.talrevo.models;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

public class ServiceStatus extends WritableNativeMap {
  private static String key_isCardPushed = "isCardPushed";
  private static String key_canPushCard = "canPushCard";

  public Boolean isCardPushed;
  public Boolean canPushCard;

  public ServiceStatus(Boolean _isCardPushed, Boolean _canPushCard) {
    canPushCard = _canPushCard;
    isCardPushed = _isCardPushed;
    this.putBoolean(key_isCardPushed, _isCardPushed);
    this.putBoolean(key_canPushCard, _canPushCard);
  }

  public WritableMap getMap() {
    return this.copy();
  }
}
