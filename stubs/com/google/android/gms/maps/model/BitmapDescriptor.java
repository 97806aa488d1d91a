/*
 * Stand-in for BitmapDescriptor of Google Play services' maps (com.google.android.gms.maps.model),
 * which no registry serves: the image of a marker.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
