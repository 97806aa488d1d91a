/*
 * Constant for the app's custom C2D_MESSAGE permission name.
 */
package com.brivono.phone.gpstracker;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.brivono.phone.gpstracker.permission.C2D_MESSAGE";
    }
}
