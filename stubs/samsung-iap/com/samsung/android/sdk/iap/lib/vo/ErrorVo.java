/* Stand-in for the Samsung IAP SDK (see IapHelper): a request's outcome; code 0 is success. */
package com.samsung.android.sdk.iap.lib.vo;

public class ErrorVo {
  private int mErrorCode = 0;
  private String mErrorString = null;

  public void setError(int errorCode, String errorString) {
    mErrorCode = errorCode;
    mErrorString = errorString;
  }

  public int getErrorCode() {
    return mErrorCode;
  }

  public String getErrorString() {
    return mErrorString;
  }
}
