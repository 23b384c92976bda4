// Stand-in for Google Maps' GoogleMap: draws nothing; it keeps the markers, polylines and camera
// it is given, and its my-location layer follows the device's location through the fused
// location stand-in.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps markers, polylines and the camera target and zoom in fields instead of drawing them,
 * unlike Google Maps, which renders them. Enabling my-location connects a GoogleApiClient whose
 * fused-location updates go to the OnMyLocationChangeListener. The fragment's resume and
 * stopMyLocation calls reconnect and disconnect that client.
 */
public final class GoogleMap {

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final Context mContext;
    private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
    private final List<PolylineOptions> mPolylines = new ArrayList<PolylineOptions>();
    private LatLng mCameraTarget = new LatLng(0, 0);
    private float mCameraZoom = 2;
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

    /**
     * Returns nothing in this stub, unlike Google Maps, which returns the added Marker.
     */
    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
    }

    /**
     * Returns nothing here, unlike Google Maps, which returns the added Polyline.
     */
    public void addPolyline(PolylineOptions options) {
        mPolylines.add(options);
    }

    /** Removes the markers and polylines. */
    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            mCameraTarget = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            mCameraZoom = update.zoom;
        }
    }

    /** Nothing is drawn, so the camera goes to its end position at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * No location-permission check here, unlike Google Maps, which throws SecurityException
     * without one.
     */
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
}
