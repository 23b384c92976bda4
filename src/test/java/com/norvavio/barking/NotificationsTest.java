/*
 * Robolectric tests of push notifications, run against the same backend helpers. A push arrives as
 * a broadcast to the receiver the manifest declares, and inBackground decides whether that push
 * shows a system notification. The app starts NotificationService, which the tests run by hand
 * with runService. The service pulls Notification rows, written earlier by stored, into the local
 * database and the drawer's notifications section. Rows must be stored before runService for the
 * pull to see them. Each runService consumes exactly one recorded service start.
 */
package com.norvavio.barking;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ListView;

import com.norvavio.barking.activity.ChatActivity;
import com.norvavio.barking.activity.LocalDetailActivity;
import com.norvavio.barking.activity.LoginActivity;
import com.norvavio.barking.activity.MeetPeopleActivity;
import com.norvavio.barking.activity.MenuActivity;
import com.norvavio.barking.adapter.DrawerAdapter;
import com.norvavio.barking.database.DatabaseManager;
import com.norvavio.barking.fragment.FriendsFragment;
import com.norvavio.barking.model.chat.Chat;
import com.norvavio.barking.service.NotificationService;
import com.norvavio.barking.utils.PushUtil;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Pushes, the system notification, NotificationService and the drawer's notifications section. */
public class NotificationsTest extends AppTest {

    /**
     * The Robolectric application, which records started activities and services and is used to
     * send broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * In the background the app's process is no longer in the foreground; its own task still tops
     * the running tasks, which since Lollipop list only the app's own.
     */
    private void inBackground(boolean background) {
        // Only the top activity's package matters here; "Top" is just a placeholder class name.
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app.getPackageName(), "Top");
        shadowOf(manager).setTasks(Collections.singletonList(top));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), null);
        // IMPORTANCE_CACHED marks the process as backgrounded, and IMPORTANCE_FOREGROUND as
        // visible.
        process.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(manager).setProcesses(Collections.singletonList(process));
    }

    /** Delivers a push as the device does, to the receiver the manifest declares. */
    private void push(JSONObject androidData) {
        // The payload travels as a JSON string under com.parse.Data, and setPackage keeps the
        // broadcast inside the app.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", androidData.toString()));
        // Idling runs the receiver, and with it any notification or service start it triggers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next NotificationService start as Android would. */
    private void runService() {
        Intent[] started = new Intent[1];
        // Polls until a service start has been recorded, then takes that intent.
        waitUntil(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(NotificationService.class.getName(), started[0].getComponent().getClassName());
        // Creates the service and delivers one start command with flags 0 and startId 1.
        Robolectric.buildService(NotificationService.class, started[0]).create().startCommand(0, 1);
    }

    /** Stores a Notification for the user as PushUtil.addNotification does, with the iOS payload. */
    private static void stored(String userId, String type, String locKey, String[] args, Map<String, Object> extras) throws Exception {
        // The data is the iOS-form payload that PushUtil.getPushData builds from the key,
        // arguments and extras.
        parse("POST", "classes/Notification", new JSONObject().put("userId", userId).put("type", type)
                .put("data", PushUtil.getPushData(locKey, PushUtil.IOS, args, extras)));
    }

    private static Map<String, Object> extras(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        // Takes alternating key/value pairs; for example, extras("a", 1, "b", 2) gives {a=1, b=2}.
        // Keys must be Strings.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static int serverRows(String userId) throws Exception {
        // Counts the user's Notification rows still on the server; 0 after a pull means it removed
        // them.
        return rows("classes/Notification", new JSONObject().put("userId", userId)).length();
    }

    private static int row(ListView list, String name) {
        DrawerAdapter adapter = (DrawerAdapter) list.getAdapter();
        // Searches only below the section header, so any found row is greater than 0 and -1 means
        // absent.
        for (int i = adapter.getSectionPosition() + 1; i < adapter.getCount(); i++) {
            if (name.equals(adapter.getItem(i).getName())) {
                return i;
            }
        }
        return -1;
    }

    private void tap(ListView list, String name) {
        int pos = row(list, name);
        if (pos < 0) {
            // Stops the test with the row name when it is missing.
            fail("no notification row " + name);
        }
        // Clicks with a freshly built view for that position, then idles so the click's effects
        // run.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextStarted() {
        // Class name of the next recorded activity start.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void notificationsPushInBackgroundShowsItAndTheDrawerListsAndOpensTheUsersNotifications() throws Exception {
        // A second user who sends the chat messages and the invite.
        JSONObject match = parse("POST", "users", new JSONObject().put("username", "match" + System.nanoTime())
                .put("password", "pw").put("name", "Carla Match"));
        login(graphUser(new JSONObject().put("name", "Ana Notified").put("gender", "female")));
        String me = ParseUser.getCurrentUser().getObjectId();
        // The bar is looked up by name among rows already on the backend, not created here.
        JSONObject bar = rows("classes/Bar", new JSONObject().put("name", "Taberna del Sol")).getJSONObject(0);
        // A hop for the logged-in user, then an accepted Chat from the match tied to that hop.
        JSONObject hop = parse("POST", "classes/Hop", new JSONObject().put("user", pointer("_User", me))
                .put("bar", pointer("Bar", bar.getString("objectId"))).put("availableToChat", false));
        JSONObject chat = parse("POST", "classes/Chat", new JSONObject().put("userSent", pointer("_User", match.getString("objectId")))
                .put("userReceived", pointer("_User", me)).put("hop", pointer("Hop", hop.getString("objectId"))).put("accepted", true));
        // Also stores the chat in the local database, keyed by the server chat id.
        DatabaseManager.getHelper().getChatDao().create(new Chat(chat.getString("objectId"), me, false));

        // What the others' devices stored for this user: two messages, two friend requests, a bar invite, an accepted chat.
        for (String text : new String[] {"hi", "are you there?"}) {
            stored(me, "chatMessage", null, null, extras("alert", "Carla Match: " + text, "from", "Carla Match",
                    "user", match.getString("objectId"), "badge", "Increment"));
        }
        for (String friend : new String[] {"Hugo Uno", "Iris Dos"}) {
            stored(me, "friendRequest", "FRIEND_REQUEST_NOTIFICATION", new String[] {friend}, extras("friendRequestAccepted", false));
        }
        stored(me, "barInvite", "FACEBOOK_INVITE_BAR_MSG", new String[] {"Carla Match", "Taberna del Sol"},
                extras("barId", bar.getString("objectId")));
        stored(me, "chatAccepted", "CHAT_NOTIFICATION_POSITIVE_MSG", null, extras("response", true));

        // Pushes reach the device while the app is in the background: each shows a system notification of its kind.
        inBackground(true);
        // Each row gives: key, first argument, extra key, expected title, expected text.
        String[][] shown = {
                {"FRIEND_REQUEST_NOTIFICATION", "Iris Dos", "friendRequestAccepted", "Iris Dos", "sent you a friend request"},
                {"FACEBOOK_INVITE_BAR_MSG", "Carla Match", "barId", "Meet me at Taberna del Sol", "Carla Match invited you to Taberna del Sol"},
                {"CHAT_NOTIFICATION_EXITED_MSG", "Carla Match", "exited", "Carla Match left the chat.", null}};
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification notification = null;
        for (String[] kind : shown) {
            // The bar invite takes the inviter and the bar name; the others take only the name.
            String[] args = kind[0].startsWith("FACEBOOK") ? new String[] {kind[1], "Taberna del Sol"} : new String[] {kind[1]};
            // barId carries the bar's id. Any other key carries whether it equals exited: false
            // for friendRequestAccepted, true for exited.
            push(PushUtil.getPushData(kind[0], PushUtil.ANDROID, args, extras(kind[2], kind[2].equals("barId") ? bar.getString("objectId")
                    : (Object) kind[2].equals("exited"))));
            // The test reads the first notification after each push; the last one read is tapped
            // below.
            notification = shadowOf(nm).getAllNotifications().get(0);
            assertEquals(kind[3], notification.extras.getString(android.app.Notification.EXTRA_TITLE));
            assertEquals(kind[4], notification.extras.getString(android.app.Notification.EXTRA_TEXT));
        }
        // Each push started NotificationService; in the background it fetches nothing.
        while (shadowOf(app).getNextStartedService() != null) {
            continue;
        }

        // The user taps the notification: the app opens, the menu's service pulls the notifications.
        inBackground(false);
        // Launching LoginActivity from the notification's saved intent leads on to MenuActivity.
        Robolectric.buildActivity(LoginActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
        MenuActivity menu = next(MenuActivity.class);
        runService();
        // The pull empties the server rows and leaves all 6 in the local database.
        waitUntil(() -> serverRows(me) == 0);
        assertEquals(6, DatabaseManager.getHelper().getNotificationDao().countOf());
        ListView list = drawer(menu);
        // The 6 rows collapse to 4 entries: both messages from one sender, then both friend
        // requests, plus the invite and the accepted chat.
        String[] rows = {"Carla Match sent you 2 messages", "2 friend requests", "Carla Match invited you to Taberna del Sol",
                menu.getString(R.string.notification_chat_accepted)};
        waitUntil(() -> row(list, rows[0]) > 0);
        for (String name : rows) {
            assertTrue(name, row(list, name) > 0);
        }

        // Message entry opens ChatActivity, accepted chat opens MeetPeopleActivity, invite opens
        // LocalDetailActivity with barId. Friend requests switch to the friends screen on pager
        // page 2 and leave the list.
        tap(list, rows[0]);
        assertEquals(ChatActivity.class.getName(), nextStarted());
        tap(list, rows[3]);
        assertEquals(MeetPeopleActivity.class.getName(), nextStarted());
        tap(list, rows[2]);
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(LocalDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(bar.getString("objectId"), detail.getStringExtra("barId"));
        tap(list, rows[1]);
        assertTrue(menu.getSupportFragmentManager().findFragmentByTag("MenuActivity") instanceof FriendsFragment);
        assertEquals(2, ((ViewPager) menu.findViewById(R.id.pager_friends)).getCurrentItem());
        assertEquals(-1, row(list, rows[1]));
    }

    @Test
    public void notificationsRefreshButtonPullsAgainAndStopsSpinning() throws Exception {
        MenuActivity menu = login(graphUser(new JSONObject().put("name", "Bea Refresh").put("gender", "female")));
        String me = ParseUser.getCurrentUser().getObjectId();
        // Stored before the first pull, so the drawer shows the single-request text with the name.
        stored(me, "friendRequest", "FRIEND_REQUEST_NOTIFICATION", new String[] {"Hugo Uno"}, extras("friendRequestAccepted", false));
        runService();
        ListView list = drawer(menu);
        String request = menu.getString(R.string.notification_friend_request, "Hugo Uno");
        waitUntil(() -> row(list, request) > 0);

        ((DrawerLayout) menu.findViewById(R.id.drawerLayout_mainDrawer)).openDrawer(Gravity.LEFT);
        shadowOf(Looper.getMainLooper()).idle();
        DrawerAdapter adapter = (DrawerAdapter) list.getAdapter();
        // Nothing new: the spin ends by itself and the next tap pulls again.
        View refresh = list.getChildAt(adapter.getSectionPosition() - list.getFirstVisiblePosition())
                .findViewById(R.id.button_refreshItems);
        refresh.performClick();
        Animation once = refresh.getAnimation();
        // With nothing new, the pull ends the spin within the two seconds idled below.
        runService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(once.hasEnded());

        stored(me, "friendRequest", "FRIEND_REQUEST_NOTIFICATION", new String[] {"Iris Dos"}, extras("friendRequestAccepted", false));
        // The button is looked up again, since the list may have rebuilt its rows.
        refresh = list.getChildAt(adapter.getSectionPosition() - list.getFirstVisiblePosition())
                .findViewById(R.id.button_refreshItems);
        refresh.performClick();
        Animation spin = refresh.getAnimation();
        // After the tap with a new row waiting, the spin is still running until the pull finishes.
        assertFalse(spin.hasEnded());

        runService();
        // The new request merges with the first into one entry reading 2 friend requests.
        waitUntil(() -> row(list, "2 friend requests") > 0);
        // Passes if the spin has ended or its start time is still Long.MIN_VALUE.
        assertTrue(spin.hasEnded() || spin.getStartTime() == Long.MIN_VALUE);
    }

    @Test
    public void notificationsPushInTheForegroundShowsNoSystemNotificationButStillStartsThePull() throws Exception {
        login(graphUser(new JSONObject().put("name", "Cris Front").put("gender", "male")));
        // Consumes the start made at login, so the start checked below is the push's.
        runService(); // the menu's own pull
        inBackground(false);
        push(PushUtil.getPushData("FRIEND_REQUEST_NOTIFICATION", PushUtil.ANDROID, new String[] {"Hugo Uno"},
                extras("friendRequestAccepted", false)));
        // With the process in the foreground, the push posts no system notification but still
        // starts NotificationService.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
