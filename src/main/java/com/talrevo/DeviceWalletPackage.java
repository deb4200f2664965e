/*
 * React Native package that, once the host app registers it, supplies one native module bound to
 * the React context and two view managers.
 */
package com.talrevo;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the device wallet module and its two button views with React Native.
 */
public class DeviceWalletPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.singletonList(new DeviceWalletModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // New view manager instances are created on each call.
    return Arrays.asList(new AddToWalletButtonManager(), new PayButtonManager());
  }
}
