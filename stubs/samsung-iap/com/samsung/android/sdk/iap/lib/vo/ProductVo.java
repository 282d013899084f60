/* Stand-in for the Samsung IAP SDK (see IapHelper): a product of the store's catalog. */
package com.samsung.android.sdk.iap.lib.vo;

/**
 * Holds nine catalog values, fixed by the constructor, with getters that return them unchanged;
 * the price is kept both as a double and as a display string.
 */
public class ProductVo {
  private final String mItemId;
  private final String mItemName;
  private final String mItemDesc;
  private final double mItemPrice;
  private final String mItemPriceString;
  private final String mCurrencyCode;
  private final String mType;
  private final String mSubscriptionDurationMultiplier;
  private final String mSubscriptionDurationUnit;

  public ProductVo(String itemId, String itemName, String itemDesc, double itemPrice, String itemPriceString,
      String currencyCode, String type, String subscriptionDurationMultiplier, String subscriptionDurationUnit) {
    mItemId = itemId;
    mItemName = itemName;
    mItemDesc = itemDesc;
    mItemPrice = itemPrice;
    mItemPriceString = itemPriceString;
    mCurrencyCode = currencyCode;
    mType = type;
    mSubscriptionDurationMultiplier = subscriptionDurationMultiplier;
    mSubscriptionDurationUnit = subscriptionDurationUnit;
  }

  public String getItemId() {
    return mItemId;
  }

  public String getItemName() {
    return mItemName;
  }

  public String getItemDesc() {
    return mItemDesc;
  }

  public double getItemPrice() {
    return mItemPrice;
  }

  public String getItemPriceString() {
    return mItemPriceString;
  }

  public String getCurrencyCode() {
    return mCurrencyCode;
  }

  public String getType() {
    return mType;
  }

  public String getSubscriptionDurationMultiplier() {
    return mSubscriptionDurationMultiplier;
  }

  public String getSubscriptionDurationUnit() {
    return mSubscriptionDurationUnit;
  }
}
