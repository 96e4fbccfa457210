package com.galbevio.pub;

/**
 * Permission name checked when receiving GCM messages.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Permission to receive remote notifications from the Google Cloud
     * Messaging service.
     */
    public static final String C2D_MESSAGE = "com.example.gcm.permission.C2D_MESSAGE";
  }
}
