/*
 * Holds eight public int constants and no behavior; being compile-time constants, they are inlined
 * into code that reads them, so changes need those readers recompiled.
 */
package com.facebook.react.module.annotations.IMq.zfocxieeehdzztfkxkzgcdh;

public final class uvvqurvpvjpvspmjwbqsljrluajjm {
  public static final int AFWQFFOKJI = -1299691146;
  public static final int EWLNWMZFLA = -791319691;
  public static final int HJFDIXQJAJ = -1367453395;
  public static final int PKUGRAUXAM = 1678434958;
  public static final int UKBVJOTASU = -1633028463;
  public static final int VPQCHLKDBG = 575714002;
  public static final int XWVAEUICRB = 592471595;
  public static final int YMMLPBTYGM = -1681498529;
}
