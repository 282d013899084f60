/*
 * Stand-in for the Samsung IAP SDK's helper and the store behind it (a billing service, which is
 * not rebuilt here). The store has a small catalog of its own and nothing is ever paid: a payment
 * is always canceled and nothing is owned. In OPERATION_MODE_TEST_FAILURE every request fails.
 * Listeners are called on the calling thread before the call returns.
 */
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IapHelper {
  private static final int PAYMENT_CANCELED = 1;
  private static final int COMMON_ERROR = -1002;
  private static final int NOT_FOUND = -1005;

  // One consumable item, one non-consumable item and one monthly subscription.
  private static final List<ProductVo> CATALOG = Arrays.asList(
      new ProductVo("stones_100", "100 Stones", "A consumable pack of 100 stones",
          0.99, "$0.99", "USD", "item", null, null),
      new ProductVo("remove_ads", "Remove Ads", "Removes ads for good",
          2.99, "$2.99", "USD", "item", null, null),
      new ProductVo("premium_monthly", "Premium", "All lessons, renewed every month",
          4.99, "$4.99", "USD", "subscription", "1", "MONTH"));

  private static IapHelper sInstance = null;

  private HelperDefine.OperationMode mOperationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;

  private IapHelper() {
  }

  public static synchronized IapHelper getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new IapHelper();
    }
    return sInstance;
  }

  public void setOperationMode(HelperDefine.OperationMode operationMode) {
    mOperationMode = operationMode;
  }

  // productIds is a comma-separated list; the answer holds the catalog's products among them.
  public void getProductsDetails(String productIds, OnGetProductsDetailsListener listener) {
    List<String> ids = Arrays.asList(productIds.split(","));
    ArrayList<ProductVo> products = new ArrayList<>();
    for (ProductVo product : CATALOG) {
      if (ids.contains(product.getItemId())) {
        products.add(product);
      }
    }
    listener.onGetProducts(answer(0, null), products);
  }

  public boolean getOwnedList(String productType, OnGetOwnedListListener listener) {
    listener.onGetOwnedProducts(answer(0, null), new ArrayList<>());
    return true;
  }

  public boolean startPayment(String itemId, String passThroughParam, boolean showSuccessDialog,
      OnPaymentListener listener) {
    for (ProductVo product : CATALOG) {
      if (product.getItemId().equals(itemId)) {
        listener.onPayment(answer(PAYMENT_CANCELED, "Payment canceled"), null);
        return true;
      }
    }
    listener.onPayment(answer(NOT_FOUND, "Item " + itemId + " does not exist"), null);
    return true;
  }

  public void consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
    listener.onConsumePurchasedItems(answer(NOT_FOUND, "Purchase " + purchaseIds + " is not owned"), new ArrayList<>());
  }

  private ErrorVo answer(int errorCode, String errorString) {
    ErrorVo errorVo = new ErrorVo();
    if (mOperationMode == HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE) {
      errorVo.setError(COMMON_ERROR, "Failed in OPERATION_MODE_TEST_FAILURE");
    } else {
      errorVo.setError(errorCode, errorString);
    }
    return errorVo;
  }
}
