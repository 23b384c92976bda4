/*
 * Sets up app-wide services once per process in onCreate. It records itself in the static
 * instance, initializes Parse and its Facebook utilities, registers the ParseObject subclasses,
 * and starts the global ImageLoader with a configuration built here. getTracker supplies a Google
 * Analytics tracker and keeps it in mTrackers. Adapters call
 * ImageLoader.getInstance().displayImage, which needs the loader initialized, and doing that in
 * onCreate readies it before any screen is shown.
 */
package com.norvavio.barking.core;

import android.app.Application;

import com.norvavio.barking.model.parse.ParseAction;
import com.norvavio.barking.model.parse.ParseAddress;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.parse.ParseBestPerDay;
import com.norvavio.barking.model.parse.ParseChat;
import com.norvavio.barking.model.parse.ParseFriendRequest;
import com.norvavio.barking.model.parse.ParseHop;
import com.norvavio.barking.model.parse.ParseNotification;
import com.norvavio.barking.model.parse.ParsePlan;
import com.norvavio.barking.model.parse.ParseStatistics;
import com.norvavio.barking.utils.GeneralUtil;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;

import java.util.HashMap;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class NorvavioApplication extends Application {

    /**
     * Application id and client key passed to Parse.initialize in onCreate.
     */
    public static final String PARSE_APPLICATION_ID = "YOUR_PARSE_APPLICATION_ID";
    public static final String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";

    public static final String FACEBOOK_APPLICATION_ID = "YOUR_FACEBOOK_APPLICATION_ID";

    public static final String GEOCODING_KEY = "YOUR_GEOCODING_KEY";
    public static final double MAX_DISTANCE_FROM_BAR = 500;
    public static final double MAX_DISTANCE_TO_HOPIN = 250;

    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     */
    public enum TrackerName {
        APP_TRACKER // Tracker used only in this app.
    }

    private static final String PROPERTY_ID = "YOUR_ANALYTICS_PROPERTY_ID";

    /** The running application, set in onCreate: code without a Context reads settings.xml through it. */
    public static NorvavioApplication instance;

    /**
     * Trackers keyed by name; getTracker stores its tracker under APP_TRACKER, replacing any
     * earlier one.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Each call turns on verbose analytics logging, sets the local dispatch period to 300 seconds
     * and builds a fresh tracker with advertising-id collection enabled. The method is
     * synchronized so that concurrent callers do not interleave their updates to the HashMap.
     */
    synchronized public Tracker getTracker() {

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
        analytics.setLocalDispatchPeriod(300);

        Tracker t = analytics.newTracker(PROPERTY_ID);
        t.enableAdvertisingIdCollection(true);
        mTrackers.put(TrackerName.APP_TRACKER, t);

        return mTrackers.get(TrackerName.APP_TRACKER);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so code reached during the initialization below can already use
        // instance.
        instance = this;

        // Initializes Parse SDK as early as possible.
        Parse.initialize(this, PARSE_APPLICATION_ID, PARSE_CLIENT_KEY);
        Parse.setLogLevel(Parse.LOG_LEVEL_VERBOSE);

        // Configures Facebook
        ParseFacebookUtils.initialize(this);

        // Registers parse subclasses
        registerParseClasses();

        // Init ImageLoader
        ImageLoader.getInstance().init(buildImageLoaderConfiguration(this));

    }

    ///
    /// ****** PRIVATE METHODS ************
    ///

    private static void registerParseClasses() {

        // Registering Model classes
        ParseObject.registerSubclass(ParseAddress.class);
        // Registration makes Parse return these typed subclasses, such as the ParseFriendRequest
        // objects RequestsAdapter lists, instead of plain ParseObject instances.
        ParseObject.registerSubclass(ParseBar.class);
        ParseObject.registerSubclass(ParseHop.class);
        ParseObject.registerSubclass(ParsePlan.class);
        ParseObject.registerSubclass(ParseStatistics.class);
        ParseObject.registerSubclass(ParseAction.class);
        ParseObject.registerSubclass(ParseChat.class);
        ParseObject.registerSubclass(ParseNotification.class);
        ParseObject.registerSubclass(ParseFriendRequest.class);
        ParseObject.registerSubclass(ParseBestPerDay.class);

    }

    /**
     * Builds the configuration passed to ImageLoader.init in onCreate; images then load with
     * GeneralUtil's default display options and thread pool size.
     */
    private static ImageLoaderConfiguration buildImageLoaderConfiguration(Application application) {

        // Connection settings: stale checking is off, connect and read timeouts are 10000 ms,
        // socket buffers are 8192 bytes, and redirects are not followed.
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 10000);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

        HttpClientParams.setRedirecting(httpParams, false);

        // Maps http to port 80 with plain sockets and https to port 443 with the default SSL
        // socket factory.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        new ThreadSafeClientConnManager(httpParams, schemeRegistry);

        // The weak memory cache lets bitmaps be reclaimed under memory pressure, and only one
        // decoded size per image URI is kept in memory. The loader's own downloader takes the
        // timeouts above; it takes no HTTP client, and it follows redirects, which Facebook
        // picture URLs answer with.
        return new ImageLoaderConfiguration.Builder(application).defaultDisplayImageOptions(GeneralUtil.defaultDisplayImageOptions)
                .imageDownloader(new BaseImageDownloader(application, HttpConnectionParams.getConnectionTimeout(httpParams),
                        HttpConnectionParams.getSoTimeout(httpParams)))
                .memoryCache(new WeakMemoryCache())
                .denyCacheImageMultipleSizesInMemory()
                .threadPoolSize(GeneralUtil.IMAGE_LOADER_THREAD_POOL_SIZE)
                .build();

    }

}
