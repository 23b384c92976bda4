// Stand-in for Google Play services' FusedLocationProviderApi: fuses nothing; it listens to the
// device's GPS provider (and the network one when enabled) through android.location.LocationManager
// and hands each fix to the listener on the main thread. A fresh request first gets the device's
// last known fix, if there is one.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {

    private final Map<LocationListener, Forwarder> mForwarders = new HashMap<LocationListener, Forwarder>();

    FusedLocationProviderApi() {
    }

    /**
     * A listener that is already registered is moved to this request.
     */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        removeLocationUpdates(client, listener);
        // The LocationRequest is ignored here, so every fix the device gives is passed on, whereas
        // Play services honours the request's interval and priority.
        Forwarder forwarder = new Forwarder(client, listener);
        mForwarders.put(listener, forwarder);
        forwarder.start();
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Forwarder forwarder = mForwarders.remove(listener);
        if (forwarder != null) {
            forwarder.stop();
        }
    }

    private static final class Forwarder implements android.location.LocationListener {

        private final GoogleApiClient mClient;
        private final LocationListener mListener;
        private final LocationManager mManager;
        private volatile boolean mStopped;

        Forwarder(GoogleApiClient client, LocationListener listener) {
            mClient = client;
            mListener = listener;
            mManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        void start() {
            // Without the location permission this stub swallows the SecurityException and simply
            // gives no fixes, whereas Play services throws it to the caller.
            try {
                if (mManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                    mManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this,
                            Looper.getMainLooper());
                }
                if (mManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    mManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this,
                            Looper.getMainLooper());
                }
                final Location last = lastKnownLocation();
                if (last != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            onLocationChanged(last);
                        }
                    });
                }
            } catch (SecurityException e) {
                // Without the location permission the device gives no fixes.
            }
        }

        void stop() {
            mStopped = true;
            mManager.removeUpdates(this);
        }

        private Location lastKnownLocation() {
            String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                    LocationManager.PASSIVE_PROVIDER};
            for (String provider : providers) {
                if (mManager.getAllProviders().contains(provider)) {
                    Location location = mManager.getLastKnownLocation(provider);
                    if (location != null) {
                        return location;
                    }
                }
            }
            return null;
        }

        @Override
        public void onLocationChanged(Location location) {
            // Updates end with removeLocationUpdates or when the client disconnects.
            if (mStopped) {
                return;
            }
            // After a disconnect, updates end here only when the next fix arrives, whereas Play
            // services drops them along with the connection.
            if (!mClient.isConnected()) {
                stop();
                return;
            }
            mListener.onLocationChanged(location);
        }
    }
}
