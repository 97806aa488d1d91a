/*
 * Stand-in for GCMRegistrar of Google's gcm.jar (com.google.android.gcm), which no registry
 * serves. It checks what can be checked on this device: the Android version, and that the
 * manifest has the C2D_MESSAGE permission and a receiver for the GCM intents.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

public final class GCMRegistrar {

    private GCMRegistrar() {
    }

    /** GCM needs Android 2.2 (API 8) or later. */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API level 8 (instead of "
                    + Build.VERSION.SDK_INT + ")");
        }
    }

    /**
     * Throws IllegalStateException unless the package declares or uses the permission
     * {@code <package>.permission.C2D_MESSAGE} and has a receiver for each GCM intent.
     */
    public static void checkManifest(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String permission = packageName + ".permission.C2D_MESSAGE";
        PackageInfo info;
        try {
            info = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get package info for " + packageName);
        }
        if (!hasPermission(info, permission)) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        checkReceiver(context, packageName, "com.google.android.c2dm.intent.RECEIVE");
        checkReceiver(context, packageName, "com.google.android.c2dm.intent.REGISTRATION");
    }

    private static boolean hasPermission(PackageInfo info, String permission) {
        if (info.permissions != null) {
            for (PermissionInfo declared : info.permissions) {
                if (permission.equals(declared.name)) {
                    return true;
                }
            }
        }
        if (info.requestedPermissions != null) {
            for (String requested : info.requestedPermissions) {
                if (permission.equals(requested)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void checkReceiver(Context context, String packageName, String action) {
        Intent intent = new Intent(action).setPackage(packageName);
        if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
            throw new IllegalStateException("No receiver for action " + action);
        }
    }
}
