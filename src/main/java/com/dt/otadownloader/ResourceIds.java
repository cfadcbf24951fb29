/*
 * Exposes the updater icon id as a constant, assigned once at class initialization.
 */
package com.dt.otadownloader;

public final class ResourceIds
{
  public static final int ICON_RES_ID;

  static
  {
    ICON_RES_ID = R.drawable.updater;
  }
}
