/*
 * Exposes device facts to React Native JavaScript. A blocking method returns milliseconds since
 * boot as a string. getConstants reports whether the Test Lab setting is "true" and which package
 * installed the app.
 */
package com.torretro.badukpop.prod.TorreTroSystem;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

public class TorreTroSystemModule extends ReactContextBaseJavaModule {
  private Context mAppContext = null;

  public TorreTroSystemModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // Keeps the application context rather than the React context, and later setting and package
    // lookups use it.
    mAppContext = reactContext.getApplicationContext();
  }

  @Override
  public String getName() {
    // JavaScript reaches this module under this name.
    return "TorreTroSystem";
  }
  
  // Milliseconds since boot, returned as a string.
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String elapsedRealtime() {
    return Long.toString(SystemClock.elapsedRealtime());
  }

  private Boolean isRunningInTestLab() {
    // Reads the "firebase.test.lab" system setting.
    String testLabSetting = Settings.System.getString(mAppContext.getContentResolver(), "firebase.test.lab");
    // Only the exact lowercase string "true" counts; a missing setting gives null and so false.
    return "true".equals(testLabSetting);
  }

  private String getTheInstallerPackageName() {
    String installer = mAppContext.getPackageManager().getInstallerPackageName(mAppContext.getPackageName());
    // A null installer becomes "unknown", so JavaScript always gets a string.
    return installer == null ? "unknown" : installer;
  }

  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();
    constants.put("isRunningInTestLab", isRunningInTestLab());
    constants.put("installerPackageName", getTheInstallerPackageName());

    return constants;
  }
}
