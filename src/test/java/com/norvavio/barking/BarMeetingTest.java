package com.norvavio.barking;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.norvavio.barking.activity.LoginActivity;
import com.norvavio.barking.activity.MenuActivity;
import com.norvavio.barking.adapter.DrawerAdapter;
import com.norvavio.barking.database.DatabaseManager;
import com.norvavio.barking.fragment.MenuFragment;
import com.norvavio.barking.model.menu.NotificationItem;
import com.norvavio.barking.service.NotificationService;
import com.norvavio.barking.utils.CacheUtil;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Two users at one bar. Each side runs on its own "device": switching users swaps the app's local
 * database and caches, as two phones would each have their own.
 */
public abstract class BarMeetingTest extends AppTest {

    /** The app's screens not yet destroyed. */
    private static final List<Activity> open = new ArrayList<>();

    /** The screens this test opens, to close them on a user switch. */
    @Before
    public void noScreenShowing() {
        open.clear();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle state) { open.add(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle state) { }
            public void onActivityDestroyed(Activity a) { }
        });
    }

    /** A new bar near Madrid, so no other run's hops are there. */
    protected static JSONObject bar() throws Exception {
        JSONObject bar = new JSONObject().put("name", "Bar Meet " + System.nanoTime()).put("geoPoint",
                new JSONObject().put("__type", "GeoPoint").put("latitude", 40.4169).put("longitude", -3.7035));
        return bar.put("objectId", parse("POST", "classes/Bar", bar).getString("objectId"));
    }

    /** A Graph user of this gender, interested in the other one. */
    protected static JSONObject person(String name, String gender) throws Exception {
        return graphUser(new JSONObject().put("name", name).put("gender", gender)
                .put("interested_in", new JSONArray().put(gender.equals("male") ? "female" : "male")));
    }

    protected static String hop(String userId, JSONObject bar, boolean availableToChat) throws Exception {
        return parse("POST", "classes/Hop", new JSONObject().put("user", pointer("_User", userId))
                .put("bar", pointer("Bar", bar.getString("objectId"))).put("availableToChat", availableToChat))
                .getString("objectId");
    }

    /** A user of the stand-in backend checked in at the bar, not logged in here: objectId and hop. */
    protected static JSONObject someone(JSONObject bar, String name, String gender, String interestedIn,
            boolean available) throws Exception {
        String id = parse("POST", "users", new JSONObject().put("username", name + System.nanoTime())
                .put("password", "pw").put("name", name).put("gender", gender).put("interestedIn", interestedIn))
                .getString("objectId");
        return new JSONObject().put("objectId", id).put("hop", hop(id, bar, available));
    }

    /** The name of the person the meet people screen shows. */
    protected static String shown(Activity meet) {
        TextView name = (TextView) meet.findViewById(R.id.TextView_userName);
        waitUntil(() -> name.getText().length() > 0);
        return name.getText().toString();
    }

    protected static JSONObject row(String className, String objectId) throws Exception {
        return parse("GET", "classes/" + className + "/" + objectId, null);
    }

    protected static String me() {
        return ParseUser.getCurrentUser().getObjectId();
    }

    protected static JSONObject chatSentBy(String userId) throws Exception {
        return rows("classes/Chat", new JSONObject().put("userSent", pointer("_User", userId))).getJSONObject(0);
    }

    /** A notification row for this user, as the other side's app stores it with its push. */
    protected static void notification(String userId, String type, JSONObject data) throws Exception {
        parse("POST", "classes/Notification", new JSONObject().put("userId", userId).put("type", type).put("data", data));
    }

    /**
     * Logs her in at the bar with his invitation, as his app leaves it (a Chat, and a notification
     * row with its push); her phone pulls it into the drawer.
     */
    protected static MenuActivity invited(JSONObject bar, String fromId, String herName) throws Exception {
        login(person(herName, "female"));
        hop(me(), bar, true);
        String chatId = parse("POST", "classes/Chat", new JSONObject().put("userSent", pointer("_User", fromId))
                .put("userReceived", pointer("_User", me()))).getString("objectId");
        notification(me(), "chatInvite", new JSONObject().put("alert", new JSONObject().put("loc-key",
                "CHAT_NOTIFICATION_MSG")).put("matchId", fromId).put("chatId", chatId));
        MenuActivity menu = relaunch();
        runNotificationService();
        return menu;
    }

    /** Starts the app again for the user logged in: the launcher goes to the menu. */
    protected static MenuActivity relaunch() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        return next(MenuActivity.class);
    }

    /**
     * Closes the app's screens and logs out as the app's logout does, then logs the user in on
     * their own device (its local database and caches).
     */
    protected static MenuActivity switchTo(JSONObject user) throws Exception {
        // A user leaves a menu once it has checked the hop it looks up on opening.
        Field task = MenuFragment.class.getDeclaredField("checkHopTask");
        task.setAccessible(true);
        for (Activity a : open) {
            if (a instanceof MenuActivity && !a.isDestroyed()) {
                Object menu = ((MenuActivity) a).getSupportFragmentManager().findFragmentById(R.id.fragment_drawerContent);
                waitUntil(() -> task.get(menu) == null
                        || ((AsyncTask<?, ?, ?>) task.get(menu)).getStatus() != AsyncTask.Status.RUNNING);
            }
        }
        for (Activity a : open) {
            a.finish();
            leave(a);
        }
        open.clear();
        Application app = RuntimeEnvironment.getApplication();
        String was = ParseUser.getCurrentUser().getString("facebookId");
        ParseUser.logOut();
        LoginManager.getInstance().logOut();
        DatabaseManager.getHelper().close();
        for (String[] f : new String[][] {{"database.DatabaseManager", "sHelper"}, {"utils.CacheUtil", "sInstance"}}) {
            Field field = Class.forName("com.norvavio.barking." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        File db = app.getDatabasePath("barking.db");
        db.renameTo(app.getDatabasePath(was + ".db"));
        app.getDatabasePath(user.getString("id") + ".db").renameTo(db);
        return login(user);
    }

    /** Runs the notification service the app starts (drawer refresh, push), as the device would. */
    protected static void runNotificationService() throws Exception {
        List<Intent> started = new ArrayList<>();
        waitUntil(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(NotificationService.class.getName())) {
                    started.add(i);
                }
            }
            return !started.isEmpty();
        });
        for (Intent intent : started) {
            Robolectric.buildIntentService(NotificationService.class, intent).create().handleIntent();
        }
        waitUntil(() -> true);
    }

    /** The data of the newest push the app sent to this user's Android devices with this key. */
    protected static JSONObject pushTo(String userId, String key) {
        JSONObject[] found = new JSONObject[1];
        waitUntil(() -> {
            JSONArray pushes = http("GET", BASE + "/pushes", null, false).getJSONArray("data");
            for (int i = pushes.length() - 1; i >= 0 && found[0] == null; i--) {
                JSONObject p = pushes.getJSONObject(i);
                if (p.toString().contains(userId) && "android".equals(p.getJSONObject("where").optString("deviceType"))
                        && p.getJSONObject("data").has(key)) {
                    found[0] = p.getJSONObject("data");
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Hands that push to the app's push receiver as the device would, and runs the service it starts. */
    protected static JSONObject deliverPush(String userId, String key) throws Exception {
        JSONObject data = pushTo(userId, key);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // what started the service before is not the push
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("com.parse.Data", data.toString()));
        waitUntil(() -> true);
        runNotificationService();
        return data;
    }

    /** Clicks the drawer entry with this id, or the drawer notification with this type. */
    protected static void tapDrawer(MenuActivity menu, int id, String notificationType) {
        ListView list = (ListView) menu.findViewById(R.id.listview_items);
        waitUntil(() -> position(list, id, notificationType) >= 0);
        int pos = position(list, id, notificationType);
        list.performItemClick(null, pos, pos);
    }

    private static int position(ListView list, int id, String notificationType) {
        DrawerAdapter adapter = (DrawerAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (notificationType == null ? adapter.getItem(i).getItemId() == id : item instanceof NotificationItem
                    && ((NotificationItem) item).getNotification().getType().equals(notificationType)) {
                return i;
            }
        }
        return -1;
    }
}
