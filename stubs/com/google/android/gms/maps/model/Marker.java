/*
 * Stand-in for Marker of Google Play services' maps (com.google.android.gms.maps.model), which no
 * registry serves: a marker a GoogleMap stand-in holds.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;

    /** Made by the GoogleMap stand-in's addMarker. */
    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }
}
