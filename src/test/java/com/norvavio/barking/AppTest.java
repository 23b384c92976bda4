package com.norvavio.barking;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvavio.barking.activity.ChatActivity;
import com.norvavio.barking.activity.LoginActivity;
import com.norvavio.barking.activity.MeetPeopleActivity;
import com.norvavio.barking.activity.MenuActivity;
import com.norvavio.barking.adapter.DrawerAdapter;
import com.norvavio.barking.database.DatabaseManager;
import com.norvavio.barking.dialog.ChooseFragmentDialog;
import com.norvavio.barking.fragment.BaseFragment;
import com.norvavio.barking.fragment.MenuFragment;
import com.norvavio.barking.fragment.nearby.InterestFragment;
import com.norvavio.barking.permissions.Permissions;
import com.norvavio.barking.utils.CacheUtil;

import com.parse.Parse;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the app runs under Robolectric against the stand-in backend on 127.0.0.1:1337.
 * Users come from the Graph stand-in and log in through the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String BASE = "http://127.0.0.1:1337";
    private static final String MASTER_KEY = "standin-master-key";

    /**
     * A device has the network state permission from its install and a connected network; Robolectric
     * grants it only now, after Parse.initialize built a command cache that never runs, so Parse is
     * made to build a working one on next use (saveEventually, deleteEventually).
     */
    @Before
    public void connectedDevice() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Field queue = Parse.class.getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        queue.set(null, null);
    }

    /** Process statics of the app and its libraries outlive a test in Robolectric's sandbox: they start anew. */
    @After
    public void resetStatics() throws Exception {
        settle();
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        try {
            destroy.invoke(null);
        } catch (InvocationTargetException e) {
            destroy.invoke(null); // the first call drops the command cache, which fails to stop here
        }
        CacheUtil.clearFriends();
        for (Class<?> type : new Class<?>[] {CacheUtil.class, DatabaseManager.class, BaseFragment.class,
                InterestFragment.class, Permissions.class, ChatActivity.class, MeetPeopleActivity.class}) {
            for (Field f : type.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, f.getType() == boolean.class ? false : f.getType() == int.class ? (Object) 0 : null);
                }
            }
        }
    }

    // ---- the stand-in backend ----

    protected static JSONObject http(String method, String url, JSONObject body, boolean master) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (master) {
            c.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
            c.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        return new JSONObject(text.startsWith("[") ? "{\"data\":" + text + "}" : text);
    }

    /** Parse REST with the master key, path relative to /parse/. */
    protected static JSONObject parse(String method, String path, JSONObject body) throws Exception {
        return http(method, BASE + "/parse/" + path, body, true);
    }

    protected static JSONObject pointer(String className, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    /** The results of a Parse query, path relative to /parse/. */
    protected static JSONArray rows(String path, JSONObject where) throws Exception {
        return parse("GET", path + "?where=" + URLEncoder.encode(where.toString(), "UTF-8"), null).getJSONArray("results");
    }

    /** The user's session ends on the server: every save and load of the app fails from now on. */
    protected static void endSession() throws Exception {
        JSONArray sessions = rows("sessions", new JSONObject().put("user", pointer("_User", ParseUser.getCurrentUser().getObjectId())));
        for (int i = 0; i < sessions.length(); i++) {
            parse("DELETE", "sessions/" + sessions.getJSONObject(i).getString("objectId"), null);
        }
    }

    /** A Facebook test user on the Graph stand-in; fields: name, gender, birthday, ... */
    protected static JSONObject graphUser(JSONObject fields) throws Exception {
        return http("POST", BASE + "/graph/app/accounts/test-users", fields, false);
    }

    protected static void makeFriends(JSONObject a, JSONObject b) throws Exception {
        http("POST", BASE + "/graph/" + a.getString("id") + "/friends/" + b.getString("id"), null, false);
    }

    protected static void signInOnDevice(JSONObject user) throws Exception {
        http("POST", BASE + "/graph/device/login", new JSONObject().put("id", user.getString("id")), false);
    }

    /**
     * Logs the user in through the login screen, as signed in on the device, and gives the menu
     * screen that opens.
     */
    protected static MenuActivity login(JSONObject user) throws Exception {
        try (FileLock lock = deviceLock()) {
            signInOnDevice(user);
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            View button = activity.findViewById(R.id.linearLayout_login);
            waitUntil(() -> button.getVisibility() == View.VISIBLE);
            button.performClick();
            return next(MenuActivity.class);
        }
    }

    /** The device's Facebook account is one for the machine: test runs side by side take turns. */
    protected static FileLock deviceLock() throws Exception {
        return FileChannel.open(Paths.get("/tmp/barking-device.lock"), StandardOpenOption.CREATE,
                StandardOpenOption.WRITE).lock();
    }

    /** The end of a pull-to-refresh gesture: the layout tells its listener, as SwipeRefreshLayout does. */
    protected static void pullToRefresh(View layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** The drawer's list of the main screen. */
    protected static ListView drawer(MenuActivity menu) {
        return ((MenuFragment) menu.getSupportFragmentManager().findFragmentById(R.id.fragment_drawerContent)).getMenuList();
    }

    /** Taps the drawer row with this id. */
    protected static void tapDrawer(MenuActivity menu, int itemId) {
        ListView list = drawer(menu);
        DrawerAdapter items = (DrawerAdapter) list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).getItemId() == itemId) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- the app's choice dialog ----

    /** The open ChooseFragmentDialog's view, also where a nested fragment shows the dialog. */
    private static View dialog(FragmentActivity activity) {
        ChooseFragmentDialog[] d = new ChooseFragmentDialog[1];
        waitUntil(() -> (d[0] = dialogIn(activity.getSupportFragmentManager())) != null && d[0].getView() != null);
        return d[0].getView();
    }

    protected static ChooseFragmentDialog dialogIn(FragmentManager fm) {
        Fragment found = fm.findFragmentByTag("ChooseFragmentDialog");
        for (int i = 0; found == null && fm.getFragments() != null && i < fm.getFragments().size(); i++) {
            Fragment f = fm.getFragments().get(i);
            found = f == null || !f.isAdded() ? null : dialogIn(f.getChildFragmentManager());
        }
        return (ChooseFragmentDialog) found;
    }

    /** The message of the app's choice dialog showing on this screen. */
    protected static String dialogText(FragmentActivity activity) {
        return ((TextView) dialog(activity).findViewById(R.id.textView_message)).getText().toString();
    }

    /** Picks an option of the app's choice dialog showing on this screen. */
    protected static void choose(FragmentActivity activity, int option) {
        ((ListView) dialog(activity).findViewById(R.id.listView_options)).performItemClick(null, option, option);
        waitUntil(() -> true);
    }

    // ---- screens and the main looper ----

    /** Leaves these screens, as Android would (Robolectric does not end a finished activity). */
    protected static void leave(Activity... screens) {
        for (Activity a : screens) {
            if (!a.isDestroyed()) {
                new Instrumentation().callActivityOnPause(a);
                new Instrumentation().callActivityOnStop(a);
                if (a.isFinishing()) {
                    new Instrumentation().callActivityOnDestroy(a);
                }
            }
        }
    }

    /**
     * Holds the app's background tasks (AsyncTask runs them one at a time) until the latch is
     * counted down, as a slow network would.
     */
    protected static CountDownLatch slowBackground() {
        CountDownLatch held = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return held;
    }


    /**
     * Lets the loads a test leaves in flight answer its screens while their user is still signed in,
     * as they would on a device: a later test would otherwise run them with no user.
     */
    private static void settle() throws Exception {
        Field network = Class.forName("com.parse.ParseRequest").getDeclaredField("NETWORK_EXECUTOR");
        network.setAccessible(true);
        ThreadPoolExecutor[] pools = {(ThreadPoolExecutor) network.get(null),
                (ThreadPoolExecutor) bolts.Task.BACKGROUND_EXECUTOR, (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR};
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            for (ThreadPoolExecutor pool : pools) {
                busy |= pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            }
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(50);
        }
    }

    /** Runs the main looper until the condition holds (background work finishes on real threads). */
    protected static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(50);
            } catch (Exception e) {
                // not yet
            }
        }
        fail("condition not met in time");
    }

    /** The next activity the app started, as a started and resumed activity. */
    protected static <T extends Activity> T next(Class<T> type) {
        final Intent[] it = new Intent[1];
        waitUntil(() -> {
            it[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return it[0] != null && it[0].getComponent().getClassName().equals(type.getName());
        });
        return Robolectric.buildActivity(type, it[0]).setup().get();
    }
}
