/* Stand-in for the Samsung IAP SDK (see IapHelper): the listener of one kind of request. */
package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;

import java.util.ArrayList;

public interface OnConsumePurchasedItemsListener {
  void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> purchasedList);
}
