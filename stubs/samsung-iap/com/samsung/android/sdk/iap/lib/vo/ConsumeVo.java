/* Stand-in for the Samsung IAP SDK (see IapHelper): one consumed purchase; nothing reads it. */
package com.samsung.android.sdk.iap.lib.vo;

public class ConsumeVo {
}
