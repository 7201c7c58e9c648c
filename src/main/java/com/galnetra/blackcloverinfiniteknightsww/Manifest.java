/*
 * Holds the custom permission name string this app package declares for receiving cloud-to-device
 * messages.
 */
package com.galnetra.blackcloverinfiniteknightsww;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.galnetra.blackcloverinfiniteknightsww.permission.C2D_MESSAGE";
    }
}
