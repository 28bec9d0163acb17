/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant, nested under
 * permission.
 */
package com.torrinix.p_connect;

/**
 * Inner class for AndroidManifest elements
 */
public final class Manifest {
    public static final class permission {
        /**
         * Google gs permission C2D_MESSAGE
         */
         public static final String C2D_MESSAGE = "com.torrinix.p_connect.permission.C2D_MESSAGE";
    }
}
