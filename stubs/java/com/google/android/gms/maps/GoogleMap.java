// Stand-in for Google Maps' GoogleMap: draws nothing; it keeps the markers, polylines and camera
// it is given, and its my-location layer follows the device's location through the fused
// location stand-in.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;
    /** The width in dp of the whole world at zoom 0. */
    private static final double WORLD_DP = 256;

    private final Context mContext;
    private View mView;
    private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
    private final List<PolylineOptions> mPolylines = new ArrayList<PolylineOptions>();
    private LatLng mCameraTarget = new LatLng(0, 0);
    private float mCameraZoom = MIN_ZOOM;
    private boolean mMyLocationEnabled;
    private OnMyLocationChangeListener mMyLocationListener;
    private GoogleApiClient mLocationClient;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (mMyLocationListener != null) {
                mMyLocationListener.onMyLocationChange(location);
            }
        }
    };

    GoogleMap(Context context) {
        mContext = context.getApplicationContext();
    }

    /** The view the map is shown in; its size decides the zoom that fits a box. */
    void setView(View view) {
        mView = view;
    }

    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
    }

    public void addPolyline(PolylineOptions options) {
        mPolylines.add(options);
    }

    /** Removes the markers and polylines. */
    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            fit(update.bounds, update.padding);
        } else {
            if (update.target != null) {
                mCameraTarget = update.target;
            }
            if (!Float.isNaN(update.zoom)) {
                mCameraZoom = clampZoom(update.zoom);
            }
        }
    }

    /** Nothing is drawn, so the camera goes to its end position at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        if (enabled) {
            startMyLocation();
        } else {
            stopMyLocation();
        }
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mMyLocationListener = listener;
    }

    /** Called by the fragment when its view comes back after stopMyLocation. */
    void resume() {
        if (mMyLocationEnabled) {
            startMyLocation();
        }
    }

    /** Called by the fragment when its view goes away. */
    void stopMyLocation() {
        if (mLocationClient != null) {
            if (mLocationClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, mLocationListener);
            }
            mLocationClient.disconnect();
            mLocationClient = null;
        }
    }

    private void startMyLocation() {
        if (mLocationClient != null) {
            return;
        }
        final GoogleApiClient client = new GoogleApiClient.Builder(mContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        if (mLocationClient != null && mLocationClient.isConnected()) {
                            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient,
                                    LocationRequest.create(), mLocationListener);
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }
                }).build();
        mLocationClient = client;
        client.connect();
    }

    /**
     * Centres the box and picks the largest zoom at which it fits the view less the padding (in
     * Web Mercator, as map tiles are). Before the view has a size only the centre moves.
     */
    private void fit(LatLngBounds bounds, int padding) {
        double south = mercatorY(bounds.southwest.latitude);
        double north = mercatorY(bounds.northeast.latitude);
        double centreLat = Math.toDegrees(Math.atan(Math.sinh((south + north) / 2)));
        double centreLng = (bounds.southwest.longitude + bounds.northeast.longitude) / 2;
        mCameraTarget = new LatLng(centreLat, centreLng);

        if (mView == null || mView.getWidth() <= 2 * padding || mView.getHeight() <= 2 * padding) {
            return;
        }
        float density = mView.getResources().getDisplayMetrics().density;
        double widthDp = (mView.getWidth() - 2 * padding) / density;
        double heightDp = (mView.getHeight() - 2 * padding) / density;
        double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
        double latFraction = (north - south) / (2 * Math.PI);
        double zoomX = log2(widthDp / (WORLD_DP * lngFraction));
        double zoomY = log2(heightDp / (WORLD_DP * latFraction));
        mCameraZoom = clampZoom((float) Math.min(zoomX, zoomY));
    }

    private static double mercatorY(double latitude) {
        double radians = Math.toRadians(latitude);
        return Math.log(Math.tan(Math.PI / 4 + radians / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
