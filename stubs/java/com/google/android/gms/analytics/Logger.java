// Stand-in for Google Analytics' Logger: the level at which the analytics stand-in logs its hits.
package com.google.android.gms.analytics;

public final class Logger {

    public static final class LogLevel {
        public static final int VERBOSE = 0;

        private LogLevel() {
        }
    }

    private volatile int mLogLevel = Integer.MAX_VALUE;

    Logger() {
    }

    public void setLogLevel(int level) {
        mLogLevel = level;
    }

    boolean isVerbose() {
        return mLogLevel <= LogLevel.VERBOSE;
    }
}
