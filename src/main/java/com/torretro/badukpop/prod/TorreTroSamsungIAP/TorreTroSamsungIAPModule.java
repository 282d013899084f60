/*
 * Bridges React Native JavaScript to the Samsung in-app purchase helper and reshapes every result
 * into Play Billing–style maps with responseCode, errorCode and results keys. connectAsync must
 * run first because it creates the helper that every other bridge method calls. Each asynchronous
 * request stores its promise in a per-kind field and passes this object as the listener. The
 * matching callback then clears that field and resolves the promise, so at most one request of
 * each kind is pending. Payment results are also broadcast as a device event.
 */
package com.torretro.badukpop.prod.TorreTroSamsungIAP;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TorreTroSamsungIAPModule extends ReactContextBaseJavaModule implements 
        OnGetOwnedListListener, OnGetProductsDetailsListener, OnConsumePurchasedItemsListener, OnPaymentListener {
    /**
     * Serves as the module name seen by JavaScript and as the prefix of the event name.
     */
    private static final String TAG = "TorreTroSamsungIAP";
    /**
     * Resolves to "TorreTroSamsungIAP.purchasesUpdated", the event onPayment emits after every
     * payment callback.
     */
    static final String PURCHASES_UPDATED_EVENT = TAG + ".purchasesUpdated";

    /**
     * These values are written to responseCode; createErrorResponse picks one from the Samsung
     * error code.
     */
    private static final int OK = 0;
    private static final int USER_CANCELED = 1; // cf. BillingClient.BillingResponse.USER_CANCELED
    private static final int ERROR = 2;
    private static final int DEFERRED = 3;

    /**
     * The application context, not the activity, is kept so package manager and package name
     * lookups do not hold onto a screen.
     */
    private Context mAppContext = null;
    /**
     * Stays null until connectAsync succeeds; the later bridge methods call it inside try blocks,
     * so a call made before connecting becomes a rejected promise.
     */
    private IapHelper mIapHelper = null;

    /**
     * Each slot holds the promise of the one outstanding request of its kind; the listener
     * callback empties it before resolving.
     */
    private Promise mGetOwnedPromise = null;
    private Promise mGetProductsPromise = null;
    private Promise mPurchasePromise = null;

    public TorreTroSamsungIAPModule(final ReactApplicationContext reactContext) {
        super(reactContext);
        mAppContext = reactContext.getApplicationContext();
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * isSupported is evaluated here, so the flag reflects the installer at the moment JavaScript
     * reads the constants.
     */
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("isSupported", isSupported());
        return constants;
    }

    /**
     * Returns true only when the recorded installer's package name contains "samsung"; a null
     * installer name, as when none was recorded, gives false.
     */
    private Boolean isSupported() {
        String installerName = mAppContext.getPackageManager().getInstallerPackageName(mAppContext.getPackageName());
        if (installerName != null) {
            Log.i(TAG, "getInstallerPackageName() returned \"" + installerName + "\"");
            return installerName.contains("samsung");
        } else {
            Log.i(TAG, "getInstallerPackageName() returned null");
            return false;
        }
    }

    @ReactMethod
    public void connectAsync(final String operationModeString, final Promise promise) {
        Log.i(TAG, "starting IapHelper with operationMode " + operationModeString + "...");

        HelperDefine.OperationMode operationMode;
        // The matching is exact and case-sensitive, so "test" is rejected and the existing helper
        // is left unchanged.
        if (operationModeString.equals("TEST")) {
            operationMode = HelperDefine.OperationMode.OPERATION_MODE_TEST;
        } else if (operationModeString.equals("TEST_FAILURE")) {
            operationMode = HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE;
        } else if (operationModeString.equals("PRODUCTION") ) {
            operationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
        } else {
            promise.reject("E_SAMSUNG_IAP_EXCEPTION", 
                    "Invalid operation mode; must be TEST, TEST_FAILURE, or PRODUCTION");
            return;
        }

        // The helper is fetched and given the mode on every call, so calling again switches the
        // operation mode.
        mIapHelper = IapHelper.getInstance(mAppContext);
        mIapHelper.setOperationMode(operationMode);

        Log.i(TAG, "IapHelper started!");
        promise.resolve(null);
    }

    @ReactMethod
    public void getOwnedProducts(final Promise promise) {
        // The earlier caller is rejected rather than left waiting, because its slot is about to be
        // overwritten.
        if (mGetOwnedPromise != null) {
            mGetOwnedPromise.reject("E_UNFINISHED_PROMISE", "Interrupted by subsequent getOwnedProducts()");
        }
        mGetOwnedPromise = promise;
        try {
            // A false return means the request was not started. A synthetic -1008 error is
            // resolved rather than rejected, so JavaScript sees responseCode 2 with errorCode 3,
            // the usual error shape.
            if (!mIapHelper.getOwnedList("all", this)) {
                Log.i(TAG, "IapHelper.getOwnedList() failed");
                ErrorVo vErrorVo = new ErrorVo();
                vErrorVo.setError(-1008, null);
                promise.resolve(createErrorResponse("getOwnedList", vErrorVo));
            } 
        } catch (Exception e) {
            // The slot is cleared on an exception so that the next call does not reject a promise
            // that has already settled.
            mGetOwnedPromise = null;
            promise.reject("E_SAMSUNG_IAP_EXCEPTION", "IapHelper.getOwnedList() threw", e);
        }
    }

    /**
     * Logs the error, then builds the response map. Code 0 becomes OK, 1 becomes USER_CANCELED and
     * -1006 becomes DEFERRED, and these three carry no errorCode key. Every other code gives
     * responseCode ERROR plus a mapped errorCode.
     */
    private WritableNativeMap createErrorResponse(String strMethodTag, ErrorVo errorVo) {
        final int iErrorCode = errorVo.getErrorCode();
        Log.e(TAG, strMethodTag+" ErrorCode ["+iErrorCode+"]");
        if (errorVo.getErrorString() != null) {
            Log.e(TAG, strMethodTag+" ErrorString ["+errorVo.getErrorString()+"]");
        }

        WritableNativeMap response = new WritableNativeMap();
        if (iErrorCode == 0) {
            response.putInt("responseCode", OK);
        } else if (iErrorCode == 1) {
            response.putInt("responseCode", USER_CANCELED);
        } else if (iErrorCode == -1006) {
            response.putInt("responseCode", DEFERRED);
        } else {
            response.putInt("responseCode", ERROR);
            
            // maps the Samsung IAP error code to the error code reported to JS
            int errorCode;
            // For example, -1003 yields errorCode 8, both -1005 and -1012 yield 6, and a code not
            // listed, such as -2000, falls to the default of 0.
            switch (iErrorCode) {
                case -1005:
                case -1007:
                    errorCode = 6;
                    break;
                case -1000:
                    errorCode = 7;
                    break;
                case -1001:
                    errorCode = 5;
                    break;
                case -1002:
                    errorCode = 0;
                    break;
                case -1003:
                    errorCode = 8;
                    break;
                case -1004:
                    errorCode = 7;
                    break;
                case -1008:
                case -1009:
                case -1010:
                case -1011:
                    errorCode = 3;
                    break;
                case -1012:
                    errorCode = 6;
                    break;
                case -1013:
                    errorCode = 3;
                    break;
                case -1014:
                    errorCode = 13;
                    break;
                default:
                    errorCode = 0;
            }

            response.putInt("errorCode", errorCode);
        }

        return response;
    }

    /**
     * Parses the text as local date and time using the device's default time zone and returns
     * epoch milliseconds, or -1 when the text does not match the pattern. A fresh formatter per
     * call avoids sharing SimpleDateFormat, which is not thread-safe.
     */
    private long samsungTimeToEpochMs(String samsungTime) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(samsungTime).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    /**
     * acknowledged is always false and purchaseState is always 1. purchaseTime is the millisecond
     * count as a decimal string, or "-1" if it could not be parsed. The purchase ID fills both
     * orderId and purchaseToken, so it is what JavaScript later passes to finishTransactionAsync.
     */
    private WritableMap ownedProductToWritableMap(OwnedProductVo ownedProduct) {
        WritableMap result = new WritableNativeMap();
        result.putBoolean("acknowledged", false);
        result.putBoolean("needsConsume", ownedProduct.getIsConsumable());
        result.putString("orderId", ownedProduct.getPurchaseId());
        result.putString("productId", ownedProduct.getItemId());
        result.putInt("purchaseState", 1); // cf. BillingClient.PurchaseState.PURCHASED
        result.putString("purchaseTime", Long.toString(samsungTimeToEpochMs(ownedProduct.getPurchaseDate())));
        result.putString("packageName", mAppContext.getPackageName());
        // no "purchaseToken"? use purchaseId
        result.putString("purchaseToken", ownedProduct.getPurchaseId());
        
        return result;
    }

    @Override
    public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> ownedProductList) {
        final String TAG_FUNC = "onGetOwnedProducts";
        Log.v(TAG, TAG_FUNC);

        // A null error object returns early, leaving any pending promise untouched.
        if (errorVo == null) return;

        WritableMap response;

        if (errorVo.getErrorCode() == 0) {
            response = new WritableNativeMap();
            response.putInt("responseCode", OK);

            WritableNativeArray results = new WritableNativeArray();

            // A null list still produces OK with an empty results array.
            if (ownedProductList != null) {
                for (int i = 0; i < ownedProductList.size(); i++) {
                    OwnedProductVo ownedProductVo = ownedProductList.get(i);
                    Log.d(TAG, ownedProductVo.dump());
                    results.pushMap(ownedProductToWritableMap(ownedProductVo));
                }
            }

            response.putArray("results", results);
        } else {
            response = createErrorResponse(TAG_FUNC, errorVo);
        }

        if (mGetOwnedPromise != null) {
            // The slot is emptied before resolving, so a getOwnedProducts call made in response
            // sees no pending promise. A callback arriving with no pending promise builds its
            // response and drops it.
            Promise p = mGetOwnedPromise;
            mGetOwnedPromise = null;
            p.resolve(response);
        }
    }

    @ReactMethod
    public void getProductsAsync(ReadableArray skus, final Promise promise) {
        if (mGetProductsPromise != null) {
            mGetProductsPromise.reject("E_UNFINISHED_PROMISE", "Interrupted by subsequent getProductsAsync()");
        }

        // convert skus to ArrayList<String>
        ArrayList<String> skusList = new ArrayList<String>();
        // The SKUs are joined with commas for the helper, so ["a","b"] is sent as "a,b".
        for (int i = 0; i < skus.size(); i++) {
            skusList.add(skus.getString(i));
        }

        // The promise is stored only after the conversion loop; if the loop throws, the slot still
        // holds the earlier promise that was just rejected.
        mGetProductsPromise = promise;
        try {
            mIapHelper.getProductsDetails(TextUtils.join(",", skusList), this);
        } catch (Exception e) {
            promise.reject("E_SAMSUNG_IAP_EXCEPTION", "IapHelper.getProductsDetails() threw", e);
            mGetProductsPromise = null;
        }
    }

    private WritableMap productToWritableMap(ProductVo product) {
        String subscriptionPeriod;
        if (product.getType().equals("subscription")) {
            // For example, multiplier 1 with unit "MONTH" gives "P1M". Only the unit's first
            // character is used, and non-subscriptions get "P0D".
            subscriptionPeriod = "P" +
                    product.getSubscriptionDurationMultiplier() +
                    product.getSubscriptionDurationUnit().charAt(0);
        } else {
            subscriptionPeriod = "P0D";
        }

        int type;
        // Only the exact type "item" maps to 0; every other type, subscriptions included, maps to
        // 1.
        if (product.getType().equals("item")) {
            type = 0;
        } else {
            type = 1;
        }

        WritableMap result = new WritableNativeMap();
        result.putString("description", product.getItemDesc());
        result.putString("price", product.getItemPriceString());
        // Rounding to the nearest micro-unit keeps 1.99 as 1990000 even when the floating-point
        // product lands slightly below it.
        result.putString("priceAmountMicros", Long.toString(Math.round(product.getItemPrice() * 1000000.0)));
        result.putString("priceCurrencyCode", product.getCurrencyCode());
        result.putString("productId", product.getItemId());
        result.putString("title", product.getItemName());
        result.putInt("type", type);
        result.putString("subscriptionPeriod", subscriptionPeriod);

        return result;
    }

    /**
     * Produces the same keys and values as ownedProductToWritableMap, so JavaScript handles fresh
     * purchases and owned products alike.
     */
    private WritableNativeMap purchaseToWritableMap(PurchaseVo purchase) {
        WritableNativeMap result = new WritableNativeMap();
        result.putBoolean("acknowledged", false);
        result.putBoolean("needsConsume", purchase.getIsConsumable());
        result.putString("orderId", purchase.getPurchaseId());
        result.putString("productId", purchase.getItemId());
        result.putInt("purchaseState", 1); // cf. BillingClient.PurchaseState.PURCHASED
        result.putString("purchaseTime", Long.toString(samsungTimeToEpochMs(purchase.getPurchaseDate())));
        result.putString("packageName", mAppContext.getPackageName());
        // no "purchaseToken"? use purchaseId
        result.putString("purchaseToken", purchase.getPurchaseId());

        return result;
    }

    @Override
    public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> productList) {
        final String TAG_FUNC = "onGetProducts";
        Log.v(TAG, TAG_FUNC);

        WritableMap response;
        // The early return leaves the pending promise in place, as in onGetOwnedProducts.
        if (errorVo == null) return;

        // an error code of 0 means the products were fetched
        if (errorVo.getErrorCode() == 0) {
            response = new WritableNativeMap();
            response.putInt("responseCode", OK);

            WritableNativeArray results = new WritableNativeArray();

            for (ProductVo product : productList) {
                results.pushMap(productToWritableMap(product));
            }

            response.putArray("results", results);
        } else {
            response = createErrorResponse(TAG_FUNC, errorVo);
        }

        // The slot is cleared before resolving, so a follow-up getProductsAsync call is not
        // treated as interrupting this one.
        if (mGetProductsPromise != null) {
            Promise p = mGetProductsPromise;
            mGetProductsPromise = null;
            p.resolve(response);
        }
    }

    @ReactMethod
    public void finishTransactionAsync(String purchaseToken, Boolean shouldConsume, final Promise promise) {
        // When shouldConsume is false, nothing is sent to Samsung and the promise simply resolves.
        if (shouldConsume) {
            try {
                mIapHelper.consumePurchasedItems(purchaseToken, this);
            } catch (Exception e) {
                promise.reject("E_SAMSUNG_IAP_EXCEPTION", "IapHelper.consumePurchasedItems() threw", e);
                return;
            }
        }
        // The promise resolves as soon as the consume request is issued, without waiting for
        // onConsumePurchasedItems; that callback's outcome never reaches this promise.
        promise.resolve(null);
    }

    @Override
    public void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> purchasedList) {
        // The consume result is only logged: createErrorResponse is called for its log output, and
        // its map is discarded.
        if (errorVo == null) return;

        if (errorVo.getErrorCode() == 0) {
            return;
        }

        createErrorResponse("onConsumePurchasedItems", errorVo);
    }

    @ReactMethod
    public void purchaseItemAsync(String productId, String productType, final Promise promise) {
        // An earlier pending purchase is rejected so that it does not wait on a callback that will
        // now resolve the new promise.
        if (mPurchasePromise != null) {
            mPurchasePromise.reject("E_UNFINISHED_PROMISE", "Interrupted by subsequent purchaseItemAsync()");
        }
        mPurchasePromise = promise;
        try {
            // As in getOwnedProducts, a refused start is turned into a resolved -1008 error
            // response with errorCode 3.
            if (!mIapHelper.startPayment(productId, null, true, this)) {
                Log.i(TAG, "IapHelper.startPayment() failed");
                ErrorVo vErrorVo = new ErrorVo();
                vErrorVo.setError(-1008, null);
                promise.resolve(createErrorResponse("purchaseItemAsync", vErrorVo));
            } 
        } catch (Exception e) {
            promise.reject("E_SAMSUNG_IAP_EXCEPTION", "IapHelper.startPayment() threw", e);
            mPurchasePromise = null;
        }
    }

    @Override
    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
        final String TAG_FUNC = "onPayment";
        Log.v(TAG, TAG_FUNC);

        // A null error object skips both the promise and the event.
        if (errorVo == null) return;

        WritableNativeMap result;
        if (errorVo.getErrorCode() == 0) {
            result = new WritableNativeMap();
            result.putInt("responseCode", OK);

            WritableNativeArray results = new WritableNativeArray();
            // A successful payment yields a results array holding exactly this one purchase.
            results.pushMap(purchaseToWritableMap(purchaseVo));

            result.putArray("results", results);
        } else {
            result = createErrorResponse(TAG_FUNC, errorVo);
        }

        if (mPurchasePromise != null) {
            Promise p = mPurchasePromise;
            mPurchasePromise = null;
            // Each consumer gets its own copy, because a native map handed across the bridge
            // cannot be passed a second time.
            p.resolve(result.copy());
        }

        // The event is emitted even when no promise is pending, so listeners also learn of failed
        // or cancelled payments.
        Log.v(TAG, "emitting Event "+PURCHASES_UPDATED_EVENT);
        getReactApplicationContext()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(PURCHASES_UPDATED_EVENT, result.copy());
    }

    /**
     * Releases nothing; the helper and any pending promises stay as they are.
     */
    public void destroy() {
    }
}
