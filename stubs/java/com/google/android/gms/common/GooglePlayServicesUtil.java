// Stand-in for Google Play services' GooglePlayServicesUtil: the Play services host app is not on
// this machine; the stand-ins below do its work in-process, so it is always available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * The legal notices of the Play services stand-ins, shown on the About screen.
     */
    public static String getOpenSourceSoftwareLicenseInfo(Context context) {
        return "This build uses stand-ins for Google Play services written for the project; "
                + "they carry no third-party licences.";
    }
}
