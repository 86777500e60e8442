/*
 * Distinct integer constants, one per permission name, so a code received later identifies one
 * permission.
 */
package com.fendebex.pulse.utilities.permissions;

public class SBPermissionConstants {
  public static final int ACCESS_LOCATION = 2;
  public static final int WRITE_EXTERNAL_STORAGE = 3;
  public static final int IGNORE_BATTERY_OPTIMIZATIONS = 4;
  public static final int READ_EXTERNAL_PERMISSION = 9;
}
