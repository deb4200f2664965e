/*
 * Holds the wallet keys reported as active plus an optional default wallet, and answers whether
 * Google or Samsung is among them. Entries are compared with the lowercase strings from
 * WalletService.stringValue.
 */
package com.talrevo.models;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;

public class WalletServiceAvailability {
    private static String key_defaultWallet = "defaultWallet";
    private static String key_availableWallets = "availableWallets";

    public ArrayList<String> activeWalletServices;
    public WalletService defaultWalletService;

    public WalletServiceAvailability(ArrayList<String> _activeWalletServices, WalletService _defaultWalletService) {
        activeWalletServices = _activeWalletServices;
        defaultWalletService = _defaultWalletService;
    }

    public WritableMap getMap() {
        WritableMap map = Arguments.createMap();
        map.putArray(key_availableWallets, Arguments.makeNativeArray(activeWalletServices));
        // A null default leaves defaultWallet out of the map rather than sending null.
        if(defaultWalletService != null) {
            map.putString(key_defaultWallet, defaultWalletService.stringValue());
        }
        return map;
    }

    public Boolean gPayAvailable() {
        // Exact string match, so an entry of "Google" would not count; activeWalletServices must
        // be non-null.
        return activeWalletServices.contains(WalletService.Google.stringValue());
    }

    public Boolean sPayAvailable() {
        return activeWalletServices.contains(WalletService.Samsung.stringValue());
    }
}
