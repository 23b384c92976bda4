// Stand-in for Google Analytics' Tracker: builds each hit and, instead of sending it, logs it when
// the logger is at VERBOSE level.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class Tracker {

    private static final String TAG = "GAv4-standin";

    private final String mTrackingId;
    private final Logger mLogger;
    private String mScreenName;
    private boolean mAdvertisingIdCollection;

    Tracker(String trackingId, Logger logger) {
        mTrackingId = trackingId;
        mLogger = logger;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        mAdvertisingIdCollection = enabled;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("tid", mTrackingId);
        hit.put("cd", mScreenName);
        hit.put("ai", String.valueOf(mAdvertisingIdCollection));
        if (mLogger.isVerbose()) {
            Log.v(TAG, "Hit not sent: " + hit);
        }
    }
}
