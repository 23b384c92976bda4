package com.norvavio.barking;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norvavio.barking.activity.HopInActivity;
import com.norvavio.barking.activity.HopInSuccessActivity;
import com.norvavio.barking.activity.LocalDetailActivity;
import com.norvavio.barking.activity.LoginActivity;
import com.norvavio.barking.activity.MenuActivity;
import com.norvavio.barking.dialog.ChooseFragmentDialog;
import com.norvavio.barking.fragment.BaseFragment;
import com.norvavio.barking.model.menu.DrawerItem;
import com.norvavio.barking.model.parse.ParseBar;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Hopping in at a bar from its detail screen, and out again. */
public class HopTest extends AppTest {

    /** Bars of this test's own, at a spot of its own near Madrid (others' tests add bars too). */
    private final String name = "Taberna " + System.nanoTime(), other = "Latina " + System.nanoTime();
    private final double lat = 40.44 + Math.random() * 0.05, lng = -3.70 + Math.random() * 0.05;

    /** The bars, as the place provider adds them: the other one ~330 m away, too far to hop in, too near to be hopped out. */
    @Before
    public void bars() throws Exception {
        for (Object[] bar : new Object[][] {{name, lat}, {other, lat + 0.003}}) {
            parse("POST", "classes/Bar", new JSONObject().put("name", bar[0]).put("geoPoint", new JSONObject()
                    .put("__type", "GeoPoint").put("latitude", bar[1]).put("longitude", lng)));
        }
    }

    @Test
    public void hopInWithEstimateThenHopOutFromTheDetail() throws Exception {
        MenuActivity menu = login(graphUser(new JSONObject().put("name", "Hugo Hop " + System.nanoTime())
                .put("gender", "male").put("birthday", "01/02/1991")));
        String me = ParseUser.getCurrentUser().getObjectId();
        String otherHop = openHop(me, other); // opened elsewhere after the drawer's check
        LocalDetailActivity detail = openFromList(menu, lat, lng, name);
        waitUntil(() -> detail.findViewById(R.id.textView_humanNumber).isShown());

        detail.findViewById(R.id.linearLayout_hopIn).performClick();
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        HopInActivity hopIn = next(HopInActivity.class);
        ((SwitchCompat) hopIn.findViewById(R.id.switch_estimateEnable)).performClick();
        ((SeekBar) hopIn.findViewById(R.id.seekBar_moreSex)).setProgress(70);
        ((RatingBar) hopIn.findViewById(R.id.ratingBar_userEstimateIndicator)).setRating(4);
        shadowOf(hopIn).clickMenuItem(R.id.menu_item_hop_in);
        HopInSuccessActivity success = next(HopInSuccessActivity.class);
        assertTrue(text(success).contains(name));

        JSONObject hop = one("Hop", new JSONObject().put("user", pointer("_User", me)).put("bar", barPointer(name)));
        assertFalse(hop.has("endedAt"));
        assertEquals(hop.getString("objectId"), one("Hop", new JSONObject().put("$relatedTo", new JSONObject()
                .put("object", pointer("_User", me)).put("key", "hops")).put("endedAt", new JSONObject().put("$exists", false))).getString("objectId"));
        JSONObject stats = one("Statistics", new JSONObject().put("hop", pointer("Hop", hop.getString("objectId"))));
        assertEquals(70, stats.getInt("womenPercentage"));
        assertEquals(0.8, stats.getDouble("emptyFullRatio"), 0.001);
        waitUntil(() -> parse("GET", "classes/Hop/" + otherHop, null).has("endedAt"));
        waitUntil(() -> where("Action", new JSONObject().put("user", pointer("_User", me)).put("type", "hop")).length() == 1);

        // The detail gets the hop back and turns to hopped-in mode.
        ShadowActivity shadow = shadowOf(detail);
        shadow.receiveResult(request, shadowOf(hopIn).getResultCode(), shadowOf(hopIn).getResultIntent());
        waitUntil(() -> detail.findViewById(R.id.linearLayout_hopOut).isShown());
        assertEquals(View.GONE, detail.findViewById(R.id.linearLayout_hopIn).getVisibility());

        detail.findViewById(R.id.linearLayout_hopOut).performClick();
        choose(detail, 0, "Hop out of " + name + "?");
        waitUntil(() -> parse("GET", "classes/Hop/" + hop.getString("objectId"), null).has("endedAt"));
        waitUntil(detail::isFinishing);
    }

    @Test
    public void hoppedInElsewhereAsksFirstAndEndsTheOtherHop() throws Exception {
        JSONObject fb = graphUser(new JSONObject().put("name", "Iris Hop " + System.nanoTime()).put("gender", "female"));
        login(fb);
        String otherHop = openHop(ParseUser.getCurrentUser().getObjectId(), other);
        Robolectric.buildActivity(LoginActivity.class).setup(); // the app starts again, signed in
        MenuActivity menu = next(MenuActivity.class);
        ListView drawer = menu.findViewById(R.id.listview_items);
        waitUntil(() -> drawerRow(drawer, R.id.hopped_in) >= 0);

        LocalDetailActivity detail = openFromList(menu, lat, lng, name);
        waitUntil(() -> detail.findViewById(R.id.textView_humanNumber).isShown());
        detail.findViewById(R.id.linearLayout_hopIn).performClick();
        choose(detail, 0, "You are hopped in at " + other + ". Hop out?");
        waitUntil(() -> parse("GET", "classes/Hop/" + otherHop, null).has("endedAt"));
        next(HopInActivity.class);
    }

    @Test
    public void farFromTheBarGivesTheDistanceDialog() throws Exception {
        MenuActivity menu = login(graphUser(new JSONObject().put("name", "Jon Far " + System.nanoTime())));
        LocalDetailActivity detail = openFromList(menu, lat + 0.004, lng, name); // ~440 m
        waitUntil(() -> detail.findViewById(R.id.textView_humanNumber).isShown());
        detail.findViewById(R.id.linearLayout_hopIn).performClick();
        choose(detail, 0, "You are too far from " + name + " to hop in.");
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertFalse(i.getComponent().getClassName().equals(HopInActivity.class.getName()));
        }
    }

    @Test
    public void hopInSharesThenWalkingAwayEndsTheHop() throws Exception {
        JSONObject fb = graphUser(new JSONObject().put("name", "Kai Away " + System.nanoTime()));
        MenuActivity menu = login(fb);
        String me = ParseUser.getCurrentUser().getObjectId();
        LocalDetailActivity detail = openFromList(menu, lat, lng, name);
        waitUntil(() -> detail.findViewById(R.id.textView_humanNumber).isShown());
        detail.findViewById(R.id.linearLayout_hopIn).performClick();
        HopInActivity hopIn = next(HopInActivity.class);
        ((SwitchCompat) hopIn.findViewById(R.id.switch_facebookShare)).performClick();
        String text = "Who is here? " + System.nanoTime();
        ((EditText) hopIn.findViewById(R.id.editText_whoIsNow)).setText(text);
        shadowOf(hopIn).clickMenuItem(R.id.menu_item_hop_in);
        choose(hopIn, 1, hopIn.getString(R.string.message_alert_hop)); // no estimate: hop in all the same
        next(HopInSuccessActivity.class);
        JSONObject hop = one("Hop", new JSONObject().put("user", pointer("_User", me)));
        assertEquals(0, where("Statistics", new JSONObject().put("hop", pointer("Hop", hop.getString("objectId")))).length());
        waitUntil(() -> http("GET", BASE + "/graph/test/shares", null, false).toString().contains(text));
        for (Object story : iterable(http("GET", BASE + "/graph/test/shares", null, false).getJSONArray("data"))) {
            if (story.toString().contains(text)) {
                JSONObject action = ((JSONObject) story).getJSONObject("content").getJSONObject("action");
                assertEquals("barkingapp:hop_in_at", action.getString("action_type"));
                assertEquals(text, action.getJSONObject("properties").getString("message"));
                assertEquals(fb.getString("id"), ((JSONObject) story).getString("from"));
            }
        }

        android.app.Instrumentation device = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        device.callActivityOnResume(menu); // back on the menu
        ListView drawer = menu.findViewById(R.id.listview_items);
        waitUntil(() -> drawerRow(drawer, R.id.hopped_in) >= 0);

        device.callActivityOnPause(menu); // the phone goes into a pocket, the user walks away
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5)); // a fix every 4 s at most
        moveTo(menu, lat + 0.0055, lng); // ~610 m
        waitUntil(() -> parse("GET", "classes/Hop/" + hop.getString("objectId"), null).has("endedAt"));
        device.callActivityOnResume(menu);
        choose(menu, 0, "You were hopped out of " + name + ".");
        waitUntil(() -> drawerRow(drawer, R.id.hopped_in) < 0);
    }

    // ---- helpers ----

    /** Puts the device at (lat, lng), opens Nearby from the drawer and taps the bar in the list. */
    private LocalDetailActivity openFromList(MenuActivity menu, double lat, double lng, String bar) throws Exception {
        BaseFragment.mUserLastLocation = null; // a static of the app, kept from the test before
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) menu.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ListView drawer = menu.findViewById(R.id.listview_items);
        drawer.performItemClick(null, drawerRow(drawer, R.id.nearby_fragment), 0);
        waitUntil(() -> {
            moveTo(menu, lat, lng);
            return row(menu.findViewById(R.id.listView_nearbyPlaces), bar) >= 0;
        });
        ListView list = menu.findViewById(R.id.listView_nearbyPlaces);
        list.performItemClick(null, row(list, bar), 0);
        return next(LocalDetailActivity.class);
    }

    private static void moveTo(Context context, double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    private static int row(ListView list, String bar) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof ParseBar && bar.equals(((ParseBar) list.getItemAtPosition(i)).getName())) {
                return i;
            }
        }
        return -1;
    }

    private static int drawerRow(ListView drawer, int id) {
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getItemAtPosition(i) instanceof DrawerItem && ((DrawerItem) drawer.getItemAtPosition(i)).getItemId() == id) {
                return i;
            }
        }
        return -1;
    }

    /** Checks the message of the open ChooseFragmentDialog and taps its option. */
    private static void choose(FragmentActivity activity, int option, String message) {
        ChooseFragmentDialog[] d = new ChooseFragmentDialog[1];
        waitUntil(() -> (d[0] = dialogIn(activity.getSupportFragmentManager())) != null && d[0].getView() != null);
        assertEquals(message, ((TextView) d[0].getView().findViewById(R.id.textView_message)).getText().toString());
        ListView options = d[0].getView().findViewById(R.id.listView_options);
        options.performItemClick(null, option, 0);
    }

    private static ChooseFragmentDialog dialogIn(android.support.v4.app.FragmentManager fm) {
        Fragment found = fm.findFragmentByTag("ChooseFragmentDialog");
        for (int i = 0; found == null && fm.getFragments() != null && i < fm.getFragments().size(); i++) {
            Fragment f = fm.getFragments().get(i);
            found = f == null || !f.isAdded() ? null : dialogIn(f.getChildFragmentManager());
        }
        return (ChooseFragmentDialog) found;
    }

    private static String text(Activity activity) {
        StringBuilder all = new StringBuilder();
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View v = views.poll();
            if (v instanceof TextView) all.append(((TextView) v).getText()).append('\n');
            if (v instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) views.add(((android.view.ViewGroup) v).getChildAt(i));
            }
        }
        return all.toString();
    }

    /** An open hop of the user at the bar, in the user's hops relation, as saved on another device. */
    private static String openHop(String user, String bar) throws Exception {
        String id = parse("POST", "classes/Hop", new JSONObject().put("user", pointer("_User", user))
                .put("bar", barPointer(bar)).put("availableToChat", false)).getString("objectId");
        parse("PUT", "users/" + user, new JSONObject().put("hops", new JSONObject().put("__op", "AddRelation")
                .put("objects", new JSONArray().put(pointer("Hop", id)))));
        return id;
    }

    private static Iterable<Object> iterable(JSONArray a) {
        java.util.List<Object> all = new java.util.ArrayList<>();
        for (int i = 0; i < a.length(); i++) all.add(a.opt(i));
        return all;
    }

    private static JSONObject barPointer(String name) throws Exception {
        return pointer("Bar", one("Bar", new JSONObject().put("name", name)).getString("objectId"));
    }

    private static JSONArray where(String className, JSONObject where) throws Exception {
        return parse("GET", "classes/" + className + "?where=" + URLEncoder.encode(where.toString(), "UTF-8"), null)
                .getJSONArray("results");
    }

    private static JSONObject one(String className, JSONObject where) throws Exception {
        JSONArray found = where(className, where);
        assertEquals(1, found.length());
        return found.getJSONObject(0);
    }
}
