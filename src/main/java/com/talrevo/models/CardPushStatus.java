/*
 * Combines wallet availability, the active wallet and push status into one map for JavaScript,
 * using the same key names as WalletServiceAvailability and ServiceStatus.
 */
package com.talrevo.models;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public class CardPushStatus {
    private static String key_defaultWallet = "defaultWallet";
    private static String key_activeWallet = "activeWallet";
    private static String key_availableWallets = "availableWallets";
    private static String key_isCardPushed = "isCardPushed";
    private static String key_canPushCard = "canPushCard";

    public WalletServiceAvailability walletServiceAvailability;
    public WalletService activeService;
    public ServiceStatus serviceStatus;

    public CardPushStatus(WalletServiceAvailability _walletServiceAvailability, WalletService _activeService , ServiceStatus _serviceStatus) {
        walletServiceAvailability = _walletServiceAvailability;
        activeService = _activeService;
        serviceStatus = _serviceStatus;
    }

    /**
     * defaultWallet is left out when no default is known. walletServiceAvailability, activeService
     * and serviceStatus must be non-null, as must both status Booleans, since they are
     * dereferenced or unboxed. Example: Google active, card pushed, cannot push gives activeWallet
     * "google", isCardPushed true, canPushCard false.
     */
    public WritableMap getMap() {
        WritableMap map = Arguments.createMap();
        map.putArray(key_availableWallets, Arguments.makeNativeArray(walletServiceAvailability.activeWalletServices));
        if(walletServiceAvailability.defaultWalletService != null) {
            map.putString(key_defaultWallet, walletServiceAvailability.defaultWalletService.stringValue());
        }
        map.putString(key_activeWallet, activeService.stringValue());

        map.putBoolean(key_isCardPushed, serviceStatus.isCardPushed);
        map.putBoolean(key_canPushCard, serviceStatus.canPushCard);

        return map;
    }
}
