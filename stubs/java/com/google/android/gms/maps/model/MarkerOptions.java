// Stand-in for Google Maps' MarkerOptions: what a marker added to a GoogleMap looks like.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng mPosition;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    @Override
    public String toString() {
        return "Marker at " + mPosition;
    }
}
