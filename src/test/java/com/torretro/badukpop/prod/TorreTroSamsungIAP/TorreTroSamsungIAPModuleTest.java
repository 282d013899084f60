/*
 * Drives the Samsung IAP module against the stub IapHelper, whose store never completes a payment
 * and owns nothing. Success paths are therefore reached by calling the module's listener methods
 * directly, after pending has planted a promise in the private field that such a callback settles.
 * purchasesUpdated events are collected in arrival order. The tests check that Samsung answers are
 * reshaped into Play Billing-style responses with responseCode, errorCode and purchase fields.
 * They also check that connectAsync must come first, and that a second getProductsAsync rejects
 * the pending one.
 */
package com.torretro.badukpop.prod.TorreTroSamsungIAP;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import example.ReactNativeExample.Outcome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static example.ReactNativeExample.call;
import static example.ReactNativeExample.setDevice;
import static example.ReactNativeExample.startReactNative;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class TorreTroSamsungIAPModuleTest {
  /**
   * Fresh per test because JUnit creates a new instance for each test. The error-table test clears
   * it between rows.
   */
  private final List<ReadableMap> purchasesUpdated = new ArrayList<>();
  private TorreTroSamsungIAPModule iap;

  @Before
  public void setUp() {
    // A Samsung store as installer makes isSupported true; Play services version 0 installs
    // nothing.
    setDevice("com.sec.android.app.samsungapps", null, 0, true);
    iap = (TorreTroSamsungIAPModule) startReactNative((event, payload) -> {
      if (event.equals("TorreTroSamsungIAP.purchasesUpdated")) {
        purchasesUpdated.add((ReadableMap) payload);
      }
    }).get("TorreTroSamsungIAP");
  }

  /**
   * The error code goes in as given, with no message; 0 is the code the module treats as success.
   */
  private static ErrorVo error(int code) {
    ErrorVo errorVo = new ErrorVo();
    errorVo.setError(code, null);
    return errorVo;
  }

  // Stands for a request that the store has not answered yet.
  private Outcome pending(String slot) throws Exception {
    Outcome outcome = new Outcome();
    // Reflection is needed because the slot is private. The callbacks run synchronously on the
    // test thread, so no latch is needed.
    Field field = TorreTroSamsungIAPModule.class.getDeclaredField(slot);
    field.setAccessible(true);
    field.set(iap, new PromiseImpl(resolved -> outcome.value = resolved[0],
        rejected -> outcome.rejectCode = ((ReadableMap) rejected[0]).getString("code")));
    return outcome;
  }

  @Test
  public void isSupportedOnlyWhenASamsungStoreInstalledTheApp() {
    // The constant is read again on each getConstants call, so changing the installer after the
    // module was created changes the answer.
    assertEquals(true, iap.getConstants().get("isSupported"));
    setDevice("com.android.vending", null, 0, true);
    assertEquals(false, iap.getConstants().get("isSupported"));
    setDevice(null, null, 0, true);
    assertEquals(false, iap.getConstants().get("isSupported"));
  }

  @Test
  public void connectAsyncRejectsAnUnknownMode() throws Exception {
    // Modes are case-sensitive: "TEST", "PRODUCTION" and "TEST_FAILURE" work, and lowercase "test"
    // is rejected.
    assertEquals("E_SAMSUNG_IAP_EXCEPTION", call(iap, "connectAsync", "test").rejectCode);
  }

  @Test
  public void requestsBeforeConnectAsyncReject() throws Exception {
    // Before connectAsync no IapHelper exists, so requests reject instead of answering.
    assertEquals("E_SAMSUNG_IAP_EXCEPTION", call(iap, "getProductsAsync", JavaOnlyArray.of("remove_ads")).rejectCode);
    assertEquals("E_SAMSUNG_IAP_EXCEPTION", call(iap, "getOwnedProducts").rejectCode);
  }

  @Test
  public void productDetailsInPlayBillingShape() throws Exception {
    call(iap, "connectAsync", "TEST");
    // The stub catalog has no no_such_product, leaving two results in catalog order: remove_ads,
    // then premium_monthly.
    ReadableMap response = (ReadableMap) call(iap, "getProductsAsync",
        JavaOnlyArray.of("remove_ads", "premium_monthly", "no_such_product")).value;
    assertEquals(0, response.getInt("responseCode"));
    ReadableArray results = response.getArray("results");
    assertEquals(2, results.size());
    ReadableMap item = results.getMap(0);
    assertEquals("remove_ads", item.getString("productId"));
    assertEquals(0, item.getInt("type"));
    // An item has an empty period. The subscription's "1" and "MONTH" become P1M, and its price of
    // 4.99 becomes 4990000 micros.
    assertEquals("P0D", item.getString("subscriptionPeriod"));
    assertEquals("2990000", item.getString("priceAmountMicros"));
    assertEquals("$2.99", item.getString("price"));
    ReadableMap subscription = results.getMap(1);
    assertEquals(1, subscription.getInt("type"));
    assertEquals("P1M", subscription.getString("subscriptionPeriod"));
    assertEquals("4990000", subscription.getString("priceAmountMicros"));
  }

  @Test
  public void ownedProductsAreEmptyUntilPaid() throws Exception {
    // The stub always reports an empty owned list.
    call(iap, "connectAsync", "PRODUCTION");
    ReadableMap none = (ReadableMap) call(iap, "getOwnedProducts").value;
    assertEquals(0, none.getInt("responseCode"));
    assertEquals(0, none.getArray("results").size());

    // The stub never owns anything, so an answer holding owned products is fed straight into the
    // module's callback.
    Outcome owned = pending("mGetOwnedPromise");
    // The fourth constructor argument surfaces as needsConsume, false here and true for
    // stones_100.
    iap.onGetOwnedProducts(error(0), new ArrayList<>(Arrays.asList(
        new OwnedProductVo("remove_ads", "purchase-1", "2026-12-18 10:30:00", false),
        new OwnedProductVo("stones_100", "purchase-2", "yesterday", true))));
    ReadableArray results = ((ReadableMap) owned.value).getArray("results");
    ReadableMap paid = results.getMap(0);
    assertEquals("remove_ads", paid.getString("productId"));
    assertEquals("purchase-1", paid.getString("purchaseToken"));
    // The Samsung purchase id serves as both purchaseToken and orderId.
    assertEquals("purchase-1", paid.getString("orderId"));
    assertEquals("com.torretro.badukpop.prod", paid.getString("packageName"));
    assertFalse(paid.getBoolean("needsConsume"));
    // The date is parsed as yyyy-MM-dd HH:mm:ss in the default time zone and returned as epoch
    // milliseconds in a string.
    assertEquals(Long.toString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-18 10:30:00").getTime()),
        paid.getString("purchaseTime"));
    // An unparseable date such as "yesterday" yields "-1".
    assertEquals("-1", results.getMap(1).getString("purchaseTime"));
  }

  @Test
  public void unpaidPurchaseIsCanceledAndPaidOneIsEmitted() throws Exception {
    call(iap, "connectAsync", "TEST");
    // The stub cancels every catalog payment. Samsung's code 1 comes out as responseCode 1, both
    // in the resolved value and in the emitted event.
    ReadableMap canceled = (ReadableMap) call(iap, "purchaseItemAsync", "remove_ads", "item").value;
    assertEquals(1, canceled.getInt("responseCode"));
    assertEquals(1, purchasesUpdated.get(0).getInt("responseCode"));

    // A paid purchase is simulated by calling onPayment directly with success and a PurchaseVo.
    iap.onPayment(error(0), new PurchaseVo("stones_100", "purchase-3", "2026-12-18 10:30:00", true));
    ReadableMap paid = purchasesUpdated.get(1);
    assertEquals(0, paid.getInt("responseCode"));
    assertEquals("stones_100", paid.getArray("results").getMap(0).getString("productId"));
    assertEquals("purchase-3", paid.getArray("results").getMap(0).getString("purchaseToken"));
    assertEquals(true, paid.getArray("results").getMap(0).getBoolean("needsConsume"));
  }

  @Test
  public void samsungErrorCodesMapToPlayBillingCodes() {
    // Samsung code, responseCode, errorCode (-1: none).
    int[][] table = {{1, 1, -1}, {-1006, 3, -1}, {-1003, 2, 8}, {-1005, 2, 6}, {-1008, 2, 3}, {-1014, 2, 13}, {-2000, 2, 0}};
    // Each row feeds one failed payment with a null purchase and expects exactly one event. For
    // example, {-1003, 2, 8} must give responseCode 2 and errorCode 8, and -1 means the errorCode
    // key is absent.
    for (int[] row : table) {
      purchasesUpdated.clear();
      iap.onPayment(error(row[0]), null);
      ReadableMap response = purchasesUpdated.get(0);
      assertEquals("code " + row[0], row[1], response.getInt("responseCode"));
      assertEquals("code " + row[0], row[2], response.hasKey("errorCode") ? response.getInt("errorCode") : -1);
    }
  }

  @Test
  public void testFailureModeAnswersErrors() throws Exception {
    // In this mode the stub answers every request with its common error. The module resolves each
    // request with responseCode 2 rather than rejecting.
    call(iap, "connectAsync", "TEST_FAILURE");
    assertEquals(2, ((ReadableMap) call(iap, "getProductsAsync", JavaOnlyArray.of("remove_ads")).value).getInt("responseCode"));
    assertEquals(2, ((ReadableMap) call(iap, "getOwnedProducts").value).getInt("responseCode"));
    assertEquals(2, ((ReadableMap) call(iap, "purchaseItemAsync", "remove_ads", "item").value).getInt("responseCode"));
  }

  @Test
  public void secondGetProductsAsyncInterruptsThePendingOne() throws Exception {
    call(iap, "connectAsync", "TEST");
    // The planted promise stands for an unanswered request. The next getProductsAsync rejects it,
    // then answers with only stones_100.
    Outcome first = pending("mGetProductsPromise");
    Outcome second = call(iap, "getProductsAsync", JavaOnlyArray.of("stones_100"));
    assertEquals("E_UNFINISHED_PROMISE", first.rejectCode);
    assertEquals(1, ((ReadableMap) second.value).getArray("results").size());
  }

  @Test
  public void finishTransactionConsumesOnlyWhenAsked() throws Exception {
    // Before connectAsync there is no helper, so only a consume fails.
    assertNull(call(iap, "finishTransactionAsync", "purchase-1", false).rejectCode);
    assertEquals("E_SAMSUNG_IAP_EXCEPTION", call(iap, "finishTransactionAsync", "purchase-1", true).rejectCode);
    call(iap, "connectAsync", "TEST");
    // After connecting, consume resolves even though the stub's consume answer carries a not-found
    // error.
    assertNull(call(iap, "finishTransactionAsync", "purchase-1", true).rejectCode);
  }
}
