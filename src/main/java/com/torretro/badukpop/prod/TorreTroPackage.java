/*
 * The app hands this package to React Native, which creates the three native modules from it so
 * that JavaScript reaches them by their names. It has no view managers.
 */
package com.torretro.badukpop.prod;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.torretro.badukpop.prod.TorreTroRestoreCredentials.TorreTroRestoreCredentialsModule;
import com.torretro.badukpop.prod.TorreTroSamsungIAP.TorreTroSamsungIAPModule;
import com.torretro.badukpop.prod.TorreTroSystem.TorreTroSystemModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TorreTroPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(
        new TorreTroSystemModule(reactContext),
        new TorreTroSamsungIAPModule(reactContext),
        new TorreTroRestoreCredentialsModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
