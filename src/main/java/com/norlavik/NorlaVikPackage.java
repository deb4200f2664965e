/*
 * Registers the VGS secure-input views and their companion modules with React Native, with this
 * package as the hub that ties every input field to one VGSManager. createNativeModules builds the
 * config module and the manager, makes sure the six view managers exist, and wraps each manager in
 * a module that reports its field name to JavaScript. Each view manager gets this package as its
 * listener, so a new field is bound to the manager when created and rebound when its name is set.
 * The manager field must be set by createNativeModules before any view is created, since both
 * listener methods use it.
 */
package com.norlavik;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.verygoodsecurity.vgscollect.view.InputFieldView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NorlaVikPackage implements ReactPackage, VGSOnCreateViewInstanceListener {
  private VGSCardTextFieldManager vgsCardTextFieldManager;
  private VGSCardHolderNameTextFieldManager vgsCardHolderNameTextFieldManager;
  private VGSTextFieldManager vgsTextFieldManager;
  private VGSSsnFieldManager vgsSsnFieldManager;
  private VGSManager manager;
  private VGSExpDateTextFieldManager vgsExpDateFieldManager;
  private VGSCVCTextFieldManager vgsCvcFieldManager;

  public VGSManager getVGSManager() {
    return manager;
  }

  @Override
  public void onCreateViewInstance(InputFieldView view) {
    manager.bindView(view);
  }

  @Override
  public void rebindView(InputFieldView view) {
    // Unbinding and then binding again re-registers the view after its name and id have changed;
    // the managers call this from setFieldName.
    manager.unbindView(view);
    manager.bindView(view);
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> list = new ArrayList<>();
    VGSConfig configModule = new VGSConfig(reactContext);
    // Kept in a field so the listener callbacks, which fire later when views are created, reach
    // this same manager instance.
    manager = new VGSManager(reactContext);
    list.add(configModule);
    list.add(manager);
    // Called here so the view managers exist before they are handed to the modules below; its null
    // checks make a later call from React return these same instances, so modules and views share
    // state.
    createViewManagers(reactContext);
    list.add(new VGSTextFieldModule(reactContext, vgsTextFieldManager));
    list.add(new VGSSsnFieldModule(reactContext, vgsSsnFieldManager));
    list.add(new VGSCardHolderNameTextFieldModule(reactContext, vgsCardHolderNameTextFieldManager));
    list.add(new VGSCardTextFieldModule(reactContext, vgsCardTextFieldManager));
    list.add(new VGSCVCTextFieldModule(reactContext, vgsCvcFieldManager));
    list.add(new VGSExpDateTextFieldModule(reactContext, vgsExpDateFieldManager));
    return list;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    if (vgsTextFieldManager == null) {
      vgsTextFieldManager = new VGSTextFieldManager(getListener());
    }
    if (vgsSsnFieldManager == null) {
      vgsSsnFieldManager = new VGSSsnFieldManager(getListener());
    }
    if (vgsCardHolderNameTextFieldManager == null) {
      vgsCardHolderNameTextFieldManager = new VGSCardHolderNameTextFieldManager(getListener());
    }
    if (vgsCardTextFieldManager == null) {
      vgsCardTextFieldManager = new VGSCardTextFieldManager(getListener());
    }
    if (vgsCvcFieldManager == null) {
      vgsCvcFieldManager = new VGSCVCTextFieldManager(getListener());
    }
    if (vgsExpDateFieldManager == null) {
      vgsExpDateFieldManager = new VGSExpDateTextFieldManager(getListener());
    }
    return Arrays.asList(
      vgsTextFieldManager,
      vgsSsnFieldManager,
      vgsCardHolderNameTextFieldManager,
      vgsCardTextFieldManager,
      vgsCvcFieldManager,
      vgsExpDateFieldManager
    );
  }

  public VGSOnCreateViewInstanceListener getListener() {
    return this;
  }
}
