// Stand-in for Google Maps' PolylineOptions: the points and style of a line drawn on a GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the points, color, width and geodesic flag only for toString. The defaults are black,
 * width 10 and not geodesic, as in Google Maps.
 */
public final class PolylineOptions {

    private final List<LatLng> mPoints = new ArrayList<LatLng>();
    private int mColor = 0xff000000;
    private float mWidth = 10;
    private boolean mGeodesic;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            mPoints.add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        mGeodesic = geodesic;
        return this;
    }

    @Override
    public String toString() {
        return "Polyline of " + mPoints.size() + " points, color #" + Integer.toHexString(mColor)
                + ", width " + mWidth + (mGeodesic ? ", geodesic" : "");
    }
}
