/* Stand-in for the Samsung IAP SDK (see IapHelper): a payment's purchase; dates read "yyyy-MM-dd HH:mm:ss". */
package com.samsung.android.sdk.iap.lib.vo;

public class PurchaseVo {
  private final String mItemId;
  private final String mPurchaseId;
  private final String mPurchaseDate;
  private final boolean mIsConsumable;

  public PurchaseVo(String itemId, String purchaseId, String purchaseDate, boolean isConsumable) {
    mItemId = itemId;
    mPurchaseId = purchaseId;
    mPurchaseDate = purchaseDate;
    mIsConsumable = isConsumable;
  }

  public String getItemId() {
    return mItemId;
  }

  public String getPurchaseId() {
    return mPurchaseId;
  }

  public String getPurchaseDate() {
    return mPurchaseDate;
  }

  public boolean getIsConsumable() {
    return mIsConsumable;
  }
}
