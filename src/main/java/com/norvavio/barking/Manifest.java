/*
 * Holds permission name constants, each a string prefixed with the app's package name.
 */
package com.norvavio.barking;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.norvavio.barking.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.norvavio.barking.permission.MAPS_RECEIVE";
    }
}
