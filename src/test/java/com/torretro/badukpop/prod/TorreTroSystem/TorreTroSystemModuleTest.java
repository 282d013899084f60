/*
 * Checks that the package creates its three modules in a fixed order under their names. It also
 * checks that the system module reports boot-relative time and, as constants, the Test Lab flag
 * and installer set through setDevice.
 */
package com.torretro.badukpop.prod.TorreTroSystem;

import android.os.Looper;
import android.os.SystemClock;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Map;

import static example.ReactNativeExample.call;
import static example.ReactNativeExample.setDevice;
import static example.ReactNativeExample.startReactNative;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TorreTroSystemModuleTest {
  private static Map<String, Object> constants(String installer, String testLabSetting) {
    setDevice(installer, testLabSetting, 0, true);
    // getConstants is read after setDevice, so it reflects these settings.
    return ((BaseJavaModule) startReactNative((event, payload) -> { }).get("TorreTroSystem")).getConstants();
  }

  @Test
  public void packageCreatesTheThreeModulesUnderTheirNames() {
    // The order comes from the LinkedHashMap in startReactNative, which follows the package's
    // list.
    assertEquals(Arrays.asList("TorreTroSystem", "TorreTroSamsungIAP", "TorreTroRestoreCredentials"),
        new ArrayList<>(startReactNative((event, payload) -> { }).keySet()));
  }

  @Test
  public void elapsedRealtimeGivesMillisecondsSinceBootAsAString() throws Exception {
    NativeModule system = startReactNative((event, payload) -> { }).get("TorreTroSystem");
    // Advancing Robolectric's clock by 42 seconds makes elapsedRealtime nonzero. The result is
    // compared as a string against the same simulated clock.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(42));
    assertEquals(Long.toString(SystemClock.elapsedRealtime()), call(system, "elapsedRealtime").value);
  }

  @Test
  public void constantsTellTestLabAndInstaller() {
    Map<String, Object> constants = constants("com.android.vending", "true");
    assertEquals(true, constants.get("isRunningInTestLab"));
    assertEquals("com.android.vending", constants.get("installerPackageName"));
  }

  @Test
  public void constantsWithoutTestLabSettingOrInstaller() {
    Map<String, Object> constants = constants(null, null);
    assertEquals(false, constants.get("isRunningInTestLab"));
    // With no installer the module reports "unknown", and a missing Test Lab setting reads as
    // false.
    assertEquals("unknown", constants.get("installerPackageName"));
  }
}
