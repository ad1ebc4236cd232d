/*
 * Groups custom permission name strings as constants, reachable as Manifest.permission fields.
 */
package com.lorretor.btnotification;

public final class Manifest {
    public static final class permission {
        public static final String EVENT_INTENT = "com.redbend.permission.EVENT_INTENT";

        public static final String C2D_MESSAGE = "com.redbend.client.permission.C2D_MESSAGE";
    }
}
