/* Stand-in for the Samsung IAP SDK (see IapHelper): the operation modes that the helper takes. */
package com.samsung.android.sdk.iap.lib.helper;

public class HelperDefine {
  public enum OperationMode {
    OPERATION_MODE_PRODUCTION,
    OPERATION_MODE_TEST,
    OPERATION_MODE_TEST_FAILURE
  }
}
