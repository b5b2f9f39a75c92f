/*
 * Holds the app's custom message permission name as a string constant.
 */
package com.syretec.dnapp;

public final class Manifest {
  public static final class Permission {
    public static final String JPUSH_MESSAGE = "com.syretec.dnapp.permission.JPUSH_MESSAGE";
  }
}
