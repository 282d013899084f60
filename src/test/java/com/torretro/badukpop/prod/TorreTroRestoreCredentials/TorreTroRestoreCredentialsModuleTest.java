/*
 * Exercises the restore-credential module through the example's helpers, with Google Play services
 * at a chosen version and a lock screen that is secure or not. Each test gets a fresh module from
 * the package and calls its promise methods as JavaScript would. Credentials come from the stub
 * provider, which stores a single credential in the app's private preferences. That shared storage
 * is why clear, and a failed create, change what a later get returns. The tests fix the support
 * cut at version 24220000, the create/get/clear round trip and the rejection codes.
 */
package com.torretro.badukpop.prod.TorreTroRestoreCredentials;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static example.ReactNativeExample.call;
import static example.ReactNativeExample.setDevice;
import static example.ReactNativeExample.startReactNative;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class TorreTroRestoreCredentialsModuleTest {
  /**
   * The stub provider copies user.id into the credential it stores, which is why the expected
   * results carry dXNlci0x.
   */
  private static final String CREATE_JSON = "{\"rp\":{\"id\":\"torretro.com\"},\"user\":{\"id\":\"dXNlci0x\",\"name\":\"u\"}}";
  /**
   * The challenge is echoed back into the credential that get returns.
   */
  private static final String GET_JSON = "{\"rpId\":\"torretro.com\",\"challenge\":\"Y2hhbGxlbmdl\"}";

  private static NativeModule restoreCredentials(long playServicesVersion, boolean secureLockScreen) {
    setDevice(null, null, playServicesVersion, secureLockScreen);
    return startReactNative((event, payload) -> { }).get("TorreTroRestoreCredentials");
  }

  @Test
  public void withoutRecentPlayServicesCreateAndGetAreUnsupportedAndClearResolves() throws Exception {
    // Version 0 means Play services is absent, and 24219999 is one below the version the supported
    // tests use. The order matters because setDevice with 0 cannot remove an installed package.
    for (long playServicesVersion : new long[] {0, 24219999}) {
      NativeModule module = restoreCredentials(playServicesVersion, true);
      assertEquals(false, ((TorreTroRestoreCredentialsModule) module).getConstants().get("isSupported"));
      assertEquals("E_UNSUPPORTED", call(module, "createRestoreCredentialAsync", CREATE_JSON, false).rejectCode);
      assertEquals("E_UNSUPPORTED", call(module, "getRestoreCredentialAsync", GET_JSON).rejectCode);
      // clear resolves even where create and get are unsupported.
      assertNull(call(module, "clearRestoreCredentialAsync").rejectCode);
    }
  }

  @Test
  public void createThenGetThenClear() throws Exception {
    NativeModule module = restoreCredentials(24220000, true);
    assertEquals(true, ((TorreTroRestoreCredentialsModule) module).getConstants().get("isSupported"));
    // The true argument asks for cloud backup; with an insecure lock screen the same call is
    // rejected with E_E2EE_UNAVAILABLE.
    assertEquals("{\"id\":\"dXNlci0x\",\"type\":\"public-key\"}",
        call(module, "createRestoreCredentialAsync", CREATE_JSON, true).value);
    assertEquals("{\"id\":\"dXNlci0x\",\"type\":\"public-key\",\"challenge\":\"Y2hhbGxlbmdl\"}",
        call(module, "getRestoreCredentialAsync", GET_JSON).value);
    assertNull(call(module, "clearRestoreCredentialAsync").rejectCode);
    // clear removed the stored credential, so a later get finds nothing.
    assertEquals("E_NO_CREDENTIAL", call(module, "getRestoreCredentialAsync", GET_JSON).rejectCode);
  }

  @Test
  public void cloudBackupWithoutSecureLockScreenIsRejected() throws Exception {
    NativeModule module = restoreCredentials(24220000, false);
    assertEquals("E_E2EE_UNAVAILABLE", call(module, "createRestoreCredentialAsync", CREATE_JSON, true).rejectCode);
    // The rejected create stored nothing.
    assertEquals("E_NO_CREDENTIAL", call(module, "getRestoreCredentialAsync", GET_JSON).rejectCode);
  }

  @Test
  public void requestWithoutUserIdIsRejected() throws Exception {
    NativeModule module = restoreCredentials(24220000, true);
    assertEquals("E_RESTORE_CREDENTIALS",
        call(module, "createRestoreCredentialAsync", "{\"user\":{\"name\":\"u\"}}", false).rejectCode);
  }

  @Test
  public void invalidateStopsTheWorkerThread() throws Exception {
    TorreTroRestoreCredentialsModule module = (TorreTroRestoreCredentialsModule) restoreCredentials(24220000, true);
    Thread[] worker = new Thread[1];
    CountDownLatch answered = new CountDownLatch(1);
    // Called directly rather than through call(), so the resolve callback can record the thread
    // that settles the promise. The reject callback only counts down.
    module.createRestoreCredentialAsync(CREATE_JSON, false, new PromiseImpl(
        args -> { worker[0] = Thread.currentThread(); answered.countDown(); }, args -> answered.countDown()));
    // Waiting first makes sure worker[0] is set before invalidate runs.
    answered.await(10, TimeUnit.SECONDS);
    module.invalidate();
    worker[0].join(10000);
    assertFalse(worker[0].isAlive());
  }
}
