/*
 * Declares the app's cloud-to-device message permission name as a constant.
 */
package com.allavel.buddy;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.allavel.buddy.permission.C2D_MESSAGE";
  }
}
