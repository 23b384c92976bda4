// Stand-in for Google Play services' ConnectionResult: the outcome of connecting to Play services.
// The stand-in never fails to connect, so only SUCCESS is ever reported.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
