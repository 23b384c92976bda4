// Stand-in for Google Play services' LocationRequest: asks for location updates. The stand-in
// hands every fix the device gives on at once, so the request carries no settings.
package com.google.android.gms.location;

public final class LocationRequest {

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }
}
