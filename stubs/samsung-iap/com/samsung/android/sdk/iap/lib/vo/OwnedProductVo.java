/* Stand-in for the Samsung IAP SDK (see IapHelper): a product that the user owns. */
package com.samsung.android.sdk.iap.lib.vo;

public class OwnedProductVo extends PurchaseVo {
  public OwnedProductVo(String itemId, String purchaseId, String purchaseDate, boolean isConsumable) {
    super(itemId, purchaseId, purchaseDate, isConsumable);
  }

  public String dump() {
    return "itemId: " + getItemId() + ", purchaseId: " + getPurchaseId()
        + ", purchaseDate: " + getPurchaseDate() + ", isConsumable: " + getIsConsumable();
  }
}
