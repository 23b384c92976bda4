/*
 * Drives the bar detail screen end to end under Robolectric. Each test seeds the backend through
 * the master-key REST helpers, logs a fresh Facebook test user in through the real login screen,
 * and reaches the detail either from the Nearby list, fed with simulated GPS fixes by
 * openFromList, or from the drawer's hopped-in row through hoppedInDetail. It then taps views and
 * checks both the screen and the rows the app wrote on the server. Before every test two bars are
 * created at a random spot, the second further north, so the device's distance decides whether a
 * hop-in is allowed. Server effects arrive asynchronously, so most checks poll with waitUntil, and
 * names built from nanoTime keep runs sharing the backend apart.
 */
package com.norvavio.barking;

import android.Manifest;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.norvavio.barking.activity.HopInActivity;
import com.norvavio.barking.activity.HopInSuccessActivity;
import com.norvavio.barking.activity.InviteFriendsToBarActivity;
import com.norvavio.barking.activity.LocalDetailActivity;
import com.norvavio.barking.activity.LoginActivity;
import com.norvavio.barking.activity.MenuActivity;
import com.norvavio.barking.activity.PeopleHereActivity;
import com.norvavio.barking.activity.ProfileActivity;
import com.norvavio.barking.activity.RouteActivity;
import com.norvavio.barking.adapter.InviteFriendsToBarAdapter;
import com.norvavio.barking.dialog.FbShareDialog;
import com.norvavio.barking.fragment.InviteFriendsToBarFragment;
import com.norvavio.barking.model.menu.DrawerItem;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.parse.ParseHop;
import com.norvavio.barking.view.CheckableButton;
import com.parse.ParseUser;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A bar's detail screen and what starts from it: hop in and out, route, invite, people here, share. */
public class BarDetailTest extends AppTest {

    /** Bars of this test's own, at a spot of its own near Madrid (others' tests add bars too). */
    private final String name = "Taberna " + System.nanoTime(), other = "Latina " + System.nanoTime();
    /**
     * Random offsets of up to 0.05 degrees put each test instance's bars away from bars left by
     * other runs; the nearby list is still searched by this test's bar name.
     */
    private final double lat = 40.44 + Math.random() * 0.05, lng = -3.70 + Math.random() * 0.05;

    /** The bars, as the place provider adds them: the other one ~330 m away, too far to hop in, too near to be hopped out. */
    @Before
    public void bars() throws Exception {
        // 0.003 degrees of latitude is about 333 m at roughly 111 km per degree, the distance the
        // comment above relies on.
        for (Object[] bar : new Object[][] {{name, lat}, {other, lat + 0.003}}) {
            parse("POST", "classes/Bar", new JSONObject().put("name", bar[0]).put("geoPoint", new JSONObject().put("__type", "GeoPoint")
                    .put("latitude", bar[1]).put("longitude", lng)).put("phoneNumber", "+34 910 000 009")
                    .put("website", "http://www.example.com/" + bar[0]).put("profilePictureURL", BASE + "/pictures/bar.png"));
        }
    }

    @Test
    public void detailShowsTheBarAndKeepsFavouriteAndPlan() throws Exception {
        // The friend exists only on the server, so the app learns of them solely through the
        // friendsBarking relation and the open Hop.
        String friend = parseUser("Pablo Here", "fb" + System.nanoTime());
        // A Hop without endedAt is what the count query below treats as someone at the bar.
        parse("POST", "classes/Hop", new JSONObject().put("user", pointer("_User", friend)).put("bar", bar(name)));
        MenuActivity menu = login(graphUser(new JSONObject().put("name", "Eva Detail " + System.nanoTime()).put("gender", "female")));
        String me = ParseUser.getCurrentUser().getObjectId();
        // Added after login, so it is the detail screen's own load that must pick the friend up.
        addRelation(me, "friendsBarking", pointer("_User", friend));

        LocalDetailActivity detail = openFromList(menu, lat);
        // Exactly one friend view shows the relation and the open hop were both read.
        waitUntil(() -> ((ViewGroup) detail.findViewById(R.id.linearLayout_friendsHereTarget)).getChildCount() == 1);
        assertEquals(name, detail.getSupportActionBar().getTitle());
        // The expected headcount is computed with the same rule, hops at this bar with no endedAt,
        // instead of a fixed number.
        int people = rows("classes/Hop", new JSONObject().put("bar", bar(name)).put("endedAt", new JSONObject().put("$exists", false))).length();
        assertEquals(detail.getResources().getQuantityString(R.plurals.human_plural, people, people).toUpperCase(),
                ((TextView) detail.findViewById(R.id.textView_humanNumber)).getText().toString());
        // The only person present is the male friend, so the majority label must read as men.
        assertEquals(detail.getString(R.string.man_label), ((TextView) detail.findViewById(R.id.textView_moreSex)).getText().toString());

        CheckableButton favourite = (CheckableButton) detail.findViewById(R.id.button_favoriteBar);
        favourite.performClick();
        // $relatedTo lists the Bar rows in the user's favorites relation; polling waits for the
        // app's background save to reach the server.
        waitUntil(() -> rows("classes/Bar", new JSONObject().put("$relatedTo", new JSONObject().put("object", pointer("_User", me))
                .put("key", "favorites"))).length() == 1);
        TextView going = (TextView) detail.findViewById(R.id.textView_wannaGoToday);
        waitUntil(() -> going.getText().length() > 0);
        // The shown count is taken as a baseline, so the check holds whatever plans already exist.
        int before = Integer.parseInt(going.getText().toString());
        detail.findViewById(R.id.button_goToday).performClick();
        waitUntil(() -> going.getText().toString().equals(String.valueOf(before + 1)));
        assertEquals(1, rows("classes/Plan", new JSONObject().put("user", pointer("_User", me)).put("bar", bar(name))).length());
        // Each tap must log exactly one Action row of its type.
        for (String type : new String[] {"favorite", "plan"}) {
            waitUntil(() -> rows("classes/Action", new JSONObject().put("user", pointer("_User", me)).put("type", type)).length() == 1);
        }

        // The options row: website and dialer (the route has its own test).
        shadowOf(detail).clickMenuItem(R.id.menu_item_options);
        detail.findViewById(R.id.linearLayout_placeSite).performClick();
        // The started intent wraps the real one in EXTRA_INTENT, and that inner intent carries the
        // site URL.
        Intent site = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.example.com/" + name, site.getDataString());
        shadowOf(detail).clickMenuItem(R.id.menu_item_options);
        detail.findViewById(R.id.linearLayout_placePhone).performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The phone number is passed as stored, spaces kept, in a tel: URI.
        assertEquals("tel:+34 910 000 009", dial.getData().toString());
    }

    @Test
    public void failedPlanSaveTurnsBackAndFailedReloadOffersTryAgain() throws Exception {
        MenuActivity menu = login(graphUser(new JSONObject().put("name", "Fer Fail " + System.nanoTime())));
        LocalDetailActivity detail = openFromList(menu, lat);
        TextView going = (TextView) detail.findViewById(R.id.textView_wannaGoToday);
        waitUntil(() -> going.getText().length() > 0 && detail.findViewById(R.id.button_goToday).isShown());
        String count = going.getText().toString();

        // From here every request the app sends with its session fails, so the next save must be
        // undone on screen.
        endSession();
        CheckableButton goToday = (CheckableButton) detail.findViewById(R.id.button_goToday);
        goToday.performClick();
        // The button unchecked again and the count unchanged show the optimistic plan was rolled
        // back.
        waitUntil(() -> goToday.isShown() && !goToday.isChecked());
        assertEquals(count, going.getText().toString());

        SwipeRefreshLayout pull = (SwipeRefreshLayout) detail.findViewById(R.id.pullToRefreshLayout_mainContent);
        pullToRefresh(pull);
        waitUntil(() -> detail.findViewById(R.id.button_tryAgain).isShown());
        // A failed reload replaces the content, pull-to-refresh layout included, with the
        // try-again button.
        assertFalse(pull.isShown());
    }

    @Test
    public void hopInWithEstimateThenHopOutFromTheDetail() throws Exception {
        MenuActivity menu = login(graphUser(new JSONObject().put("name", "Hugo Hop " + System.nanoTime())
                .put("gender", "male").put("birthday", "01/02/1991")));
        String me = ParseUser.getCurrentUser().getObjectId();
        // This hop is written only on the server, so the app has to find and end it itself when
        // the new hop-in succeeds.
        String otherHop = openHop(me, other); // opened elsewhere after the drawer's check
        LocalDetailActivity detail = openFromList(menu, lat);
        waitUntil(() -> detail.findViewById(R.id.textView_humanNumber).isShown());

        detail.findViewById(R.id.linearLayout_hopIn).performClick();
        // peek leaves the intent for next() to consume; the request is kept so the result can be
        // delivered back to the detail.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        HopInActivity hopIn = next(HopInActivity.class);
        ((SwitchCompat) hopIn.findViewById(R.id.switch_estimateEnable)).performClick();
        ((SeekBar) hopIn.findViewById(R.id.seekBar_moreSex)).setProgress(70);
        ((RatingBar) hopIn.findViewById(R.id.ratingBar_userEstimateIndicator)).setRating(4);
        // The seek bar and rating set just above are what the statistics row is checked against.
        shadowOf(hopIn).clickMenuItem(R.id.menu_item_hop_in);
        assertEquals(name, ((TextView) next(HopInSuccessActivity.class).findViewById(R.id.textView_hopBarName)).getText().toString());

        // one() also asserts that exactly one hop exists for this user and bar.
        JSONObject hop = one("Hop", new JSONObject().put("user", pointer("_User", me)).put("bar", bar(name)));
        assertFalse(hop.has("endedAt"));
        // The new hop must also be the only open hop in the user's hops relation.
        assertEquals(hop.getString("objectId"), one("Hop", new JSONObject().put("$relatedTo", new JSONObject()
                .put("object", pointer("_User", me)).put("key", "hops")).put("endedAt", new JSONObject().put("$exists", false))).getString("objectId"));
        JSONObject stats = one("Statistics", new JSONObject().put("hop", pointer("Hop", hop.getString("objectId"))));
        // The seek bar value is stored unchanged as the women's percentage.
        assertEquals(70, stats.getInt("womenPercentage"));
        // A rating of 4 is stored as 0.8, which equals 4 divided by 5.
        assertEquals(0.8, stats.getDouble("emptyFullRatio"), 0.001);
        // Hopping in here closes the earlier hop at the other bar by giving it an endedAt.
        waitUntil(() -> parse("GET", "classes/Hop/" + otherHop, null).has("endedAt"));
        waitUntil(() -> rows("classes/Action", new JSONObject().put("user", pointer("_User", me)).put("type", "hop")).length() == 1);

        // The detail gets the hop back and turns to hopped-in mode.
        shadowOf(detail).receiveResult(request, shadowOf(hopIn).getResultCode(), shadowOf(hopIn).getResultIntent());
        // Robolectric does not route the hop-in screen's result by itself, so it is handed over
        // above before the mode change is checked.
        waitUntil(() -> detail.findViewById(R.id.linearLayout_hopOut).isShown());
        assertEquals(View.GONE, detail.findViewById(R.id.linearLayout_hopIn).getVisibility());

        // The estimate shows after a reload; once it is gone, neither a reload nor a tap shows it.
        TextView share = (TextView) detail.findViewById(R.id.textView_morePublic);
        // A reload is needed for the detail to read the estimate saved with the hop.
        pullToRefresh(detail.findViewById(R.id.pullToRefreshLayout_mainContent));
        waitUntil(() -> "70%".equals(share.getText().toString()));
        // Deleting the statistics row leaves the hop without any estimate.
        parse("DELETE", "classes/Statistics/" + stats.getString("objectId"), null);
        pullToRefresh(detail.findViewById(R.id.pullToRefreshLayout_mainContent));
        waitUntil(() -> "0%".equals(share.getText().toString()));
        detail.findViewById(R.id.linearLayout_buttonPublic).performClick();
        // Tapping the share row must not bring the earlier value back.
        assertEquals("0%", share.getText().toString());

        detail.findViewById(R.id.linearLayout_hopOut).performClick();
        // Option 0 of the question naming this bar confirms the hop-out.
        choose(detail, 0, detail.getString(R.string.hopout_question, name));
        waitUntil(() -> parse("GET", "classes/Hop/" + hop.getString("objectId"), null).has("endedAt"));
        // A method reference fits waitUntil's Callable<Boolean> through autoboxing.
        waitUntil(detail::isFinishing);
    }

    @Test
    public void hoppedInElsewhereAsksFirstAndEndsTheOtherHop() throws Exception {
        JSONObject fb = graphUser(new JSONObject().put("name", "Iris Hop " + System.nanoTime()).put("gender", "female"));
        login(fb);
        // The hop is created after login, so only a fresh start of the app can find it.
        String otherHop = openHop(ParseUser.getCurrentUser().getObjectId(), other);
        // Building another LoginActivity repeats a cold start; with a saved session it goes
        // straight on to the menu.
        Robolectric.buildActivity(LoginActivity.class).setup(); // the app starts again, signed in
        MenuActivity menu = next(MenuActivity.class);
        ListView drawer = (ListView) menu.findViewById(R.id.listview_items);
        // The drawer's hopped-in row appears only once the app has found the open hop.
        waitUntil(() -> drawerRow(drawer, R.id.hopped_in) >= 0);

        LocalDetailActivity detail = openFromList(menu, lat);
        waitUntil(() -> detail.findViewById(R.id.textView_humanNumber).isShown());
        detail.findViewById(R.id.linearLayout_hopIn).performClick();
        // Option 0 of the dialog naming the other bar agrees to end that hop first.
        choose(detail, 0, detail.getString(R.string.hop_in_have_hop, other));
        waitUntil(() -> parse("GET", "classes/Hop/" + otherHop, null).has("endedAt"));
        // next() fails through waitUntil if the hop-in screen never starts.
        next(HopInActivity.class);
    }

    @Test
    public void farFromTheBarGivesTheDistanceDialog() throws Exception {
        MenuActivity menu = login(graphUser(new JSONObject().put("name", "Jon Far " + System.nanoTime())));
        // 0.004 degrees north is about 444 m, beyond the distance allowed for a hop-in.
        LocalDetailActivity detail = openFromList(menu, lat + 0.004); // ~440 m
        waitUntil(() -> detail.findViewById(R.id.textView_humanNumber).isShown());
        detail.findViewById(R.id.linearLayout_hopIn).performClick();
        // Accepting the distance dialog must not lead to the hop-in screen.
        choose(detail, 0, detail.getString(R.string.hop_in_distance, name));
        // Drains every started activity, so no hop-in screen can hide behind another one.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertFalse(i.getComponent().getClassName().equals(HopInActivity.class.getName()));
        }
    }

    @Test
    public void hopInSharesThenWalkingAwayEndsTheHop() throws Exception {
        JSONObject fb = graphUser(new JSONObject().put("name", "Kai Away " + System.nanoTime()));
        MenuActivity menu = login(fb);
        String me = ParseUser.getCurrentUser().getObjectId();
        LocalDetailActivity detail = openFromList(menu, lat);
        waitUntil(() -> detail.findViewById(R.id.textView_humanNumber).isShown());
        detail.findViewById(R.id.linearLayout_hopIn).performClick();
        HopInActivity hopIn = next(HopInActivity.class);
        ((SwitchCompat) hopIn.findViewById(R.id.switch_facebookShare)).performClick();
        String text = "Who is here? " + System.nanoTime();
        ((EditText) hopIn.findViewById(R.id.editText_whoIsNow)).setText(text);
        shadowOf(hopIn).clickMenuItem(R.id.menu_item_hop_in);
        // Option 1 skips the estimate prompt and hops in anyway.
        choose(hopIn, 1, hopIn.getString(R.string.message_alert_hop)); // no estimate: hop in all the same
        next(HopInSuccessActivity.class);
        JSONObject hop = one("Hop", new JSONObject().put("user", pointer("_User", me)));
        // No statistics row, because the estimate switch was left off.
        assertEquals(0, rows("classes/Statistics", new JSONObject().put("hop", pointer("Hop", hop.getString("objectId")))).length());
        // story() waits for this user's share and checks its message is the typed text.
        assertEquals("barkingapp:hop_in_at", story(fb, text).getString("action_type"));
        // The screen closed once, after the share: the hop-in is told once.
        waitUntil(() -> hopIn.getString(R.string.share_ok).equals(ShadowToast.getTextOfLatestToast()));
        // The success screen is the last screen started; the share opens no second one.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        waitUntil(() -> rows("classes/Action", new JSONObject().put("user", pointer("_User", me)).put("type", "hop")).length() == 1);

        // The menu's lifecycle is driven by hand from here, since under Robolectric it is not
        // resumed or paused by the screens above it.
        Instrumentation device = InstrumentationRegistry.getInstrumentation();
        device.callActivityOnResume(menu); // back on the menu
        ListView drawer = (ListView) menu.findViewById(R.id.listview_items);
        waitUntil(() -> drawerRow(drawer, R.id.hopped_in) >= 0);

        device.callActivityOnPause(menu); // the phone goes into a pocket, the user walks away
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // a fix every 4 s at most
        // 0.0055 degrees north is about 610 m, far enough to leave the bar.
        moveTo(menu, lat + 0.0055, lng); // ~610 m
        waitUntil(() -> dialogIn(menu.getSupportFragmentManager()) != null);
        // The hop already has endedAt when the dialog appears, so the dialog only tells the user.
        assertTrue(parse("GET", "classes/Hop/" + hop.getString("objectId"), null).has("endedAt"));
        device.callActivityOnResume(menu); // back in the app
        choose(menu, 0, menu.getString(R.string.automatic_hopout_question, name));
        // Once confirmed, the drawer drops its hopped-in row.
        waitUntil(() -> drawerRow(drawer, R.id.hopped_in) < 0);
    }

    /** The hops passed on to a bar's detail cross a parcel with their user's fields whole. */
    @Test
    public void hopsCrossAParcelWithTheirUsers() throws Exception {
        ParseUser old = new ParseUser();
        old.setObjectId("u1");
        old.put("birthDate", new Date(-157766400000L)); // 1965, before 1970
        ParseHop hop = new ParseHop();
        hop.setObjectId("h1");
        hop.put("user", old); // no name and no Facebook id, as users made by other clients
        Parcel parcel = Parcel.obtain();
        hop.writeToParcel(parcel, 0);
        // The parcel must be rewound to its start before it can be read back.
        parcel.setDataPosition(0);
        ParseHop back = ParseHop.CREATOR.createFromParcel(parcel);
        // A date before 1970 is held as negative milliseconds; equality shows the sign survives
        // the parcel.
        assertEquals(old.getDate("birthDate"), back.getUser().getDate("birthDate"));
        assertEquals("Hop_bar: null", back.toString()); // a parcel carries no bar
    }

    @Test
    public void routeShowsTheBarAndTheWayFromTheDevice() throws Exception {
        MenuActivity menu = login(graphUser(new JSONObject().put("name", "Gil Route " + System.nanoTime())));
        LocalDetailActivity detail = openFromList(menu, lat);
        waitUntil(() -> detail.findViewById(R.id.textView_humanNumber).isShown());
        shadowOf(detail).clickMenuItem(R.id.menu_item_options);
        detail.findViewById(R.id.linearLayout_placeLocation).performClick();
        RouteActivity route = next(RouteActivity.class);
        GoogleMap map = ((SupportMapFragment) route.getSupportFragmentManager()
                .findFragmentById(R.id.frameLayout_routeFragment)).getMap();
        // The map keeps one marker, at the bar's own coordinates.
        assertEquals("[Marker at lat/lng: (" + lat + "," + lng + ")]", kept(map, "mMarkers"));
        // The fix lies about 1.1 km south of the bar.
        moveTo(route, lat - 0.01, lng); // the device's first fix
        // Once a fix arrives a two-point line is kept, with this colour, width and geodesic flag.
        waitUntil(() -> kept(map, "mPolylines").equals("[Polyline of 2 points, color #ff0000ff, width 5.0, geodesic]"));
        // The fix adds no marker: the bar's marker is still the only one.
        assertEquals("[Marker at lat/lng: (" + lat + "," + lng + ")]", kept(map, "mMarkers"));
    }

    @Test
    public void peopleHereAreListedFilteredAndOpen() throws Exception {
        String pabloName = "Pablo Bar " + System.nanoTime();
        String pablo = parseUser(pabloName, "fb" + System.nanoTime());
        parse("POST", "classes/Hop", new JSONObject().put("user", pointer("_User", pablo)).put("bar", bar(name)));
        // The friend's open hop and the user's own make at least two people at the bar.
        LocalDetailActivity detail = hoppedInDetail(graphUser(new JSONObject().put("name", "Lia People " + System.nanoTime())));
        waitUntil(() -> detail.findViewById(R.id.button_seeHumansIn).isShown());
        detail.findViewById(R.id.button_seeHumansIn).performClick();
        PeopleHereActivity here = next(PeopleHereActivity.class);
        ListView list = (ListView) here.findViewById(R.id.listView_peopleHere);
        waitUntil(() -> list.getCount() >= 2);
        ((EditText) here.findViewById(R.id.editText_peopleHereFilter)).setText(pabloName.toLowerCase());
        // A lower-case filter still matches the friend's mixed-case name, leaving one row.
        waitUntil(() -> list.getCount() == 1);
        list.performItemClick(null, 0, 0);
        Intent[] open = new Intent[1];
        waitUntil(() -> (open[0] = shadowOf(here).getNextStartedActivity()) != null);
        assertEquals(ProfileActivity.class.getName(), open[0].getComponent().getClassName());
        // The profile opens with the tapped user's object id.
        assertEquals(pablo, open[0].getStringExtra("userId"));
    }

    @Test
    public void commentIsSharedAfterAskingForPublishPermission() throws Exception {
        JSONObject fb = graphUser(new JSONObject().put("name", "Mar Share " + System.nanoTime()));
        LocalDetailActivity detail = hoppedInDetail(fb);
        waitUntil(() -> detail.findViewById(R.id.linearLayout_hopOut).isShown());
        shadowOf(detail).clickMenuItem(R.id.menu_item_hop_share);
        FbShareDialog[] dialog = new FbShareDialog[1];
        // The dialog is ready only when found by tag and its view has been created.
        waitUntil(() -> (dialog[0] = (FbShareDialog) detail.getSupportFragmentManager().findFragmentByTag("FbShareDialog")) != null
                && dialog[0].getView() != null);
        String comment = "Great tapas " + System.nanoTime();
        ((EditText) dialog[0].getView().findViewById(R.id.editText_shareMessage)).setText(comment);
        dialog[0].getView().findViewById(R.id.button_shareOk).performClick();
        waitUntil(() -> detail.getString(R.string.share_ok).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("barkingapp:comment", story(fb, comment).getString("action_type"));
        // The publish permission is granted on the Graph side once the share has gone through.
        assertTrue(http("GET", BASE + "/graph/me/permissions?access_token=" + fb.getString("access_token"), null, false)
                .toString().contains("publish_actions"));
    }

    @Test
    public void friendsAreInvitedToTheBarByPushAndNotification() throws Exception {
        // One nanoTime for every name makes the friend list's names predictable within this test.
        long n = System.nanoTime();
        JSONObject fb = graphUser(new JSONObject().put("name", "Noa Invite " + n));
        JSONObject ana = graphUser(new JSONObject().put("name", "Ana King " + n).put("location", "Madrid, Spain"));
        JSONObject bob = graphUser(new JSONObject().put("name", "Bob Book " + n).put("location", "Madrid, Spain"));
        makeFriends(fb, ana);
        makeFriends(fb, bob);
        String anaUser = parseUser("Ana King " + n, ana.getString("id"));
        // An android installation tied to the first friend's account lets a push be aimed at them;
        // the second friend has no account at all.
        parse("POST", "installations", new JSONObject().put("installationId", UUID.randomUUID().toString())
                .put("deviceType", "android").put("user", pointer("_User", anaUser)));

        // Passing the first friend's id puts them in the user's friendsBarking relation, so they
        // list under their own header.
        InviteFriendsToBarActivity invite = inviteScreen(fb, 2, anaUser);
        InviteFriendsToBarFragment fragment = (InviteFriendsToBarFragment) invite.getSupportFragmentManager().getFragments().get(0);
        StickyListHeadersListView list = (StickyListHeadersListView) invite.findViewById(R.id.listView_userFriends);
        InviteFriendsToBarAdapter friends = (InviteFriendsToBarAdapter) list.getAdapter();
        // Friends with an account come first under their own section, other friends from the same
        // city after them.
        assertEquals("Ana King " + n, friends.getItem(0).getString("name"));
        assertEquals(invite.getString(R.string.barking_same_city_section, "Madrid"), friends.getHeaderTitle(0));
        assertEquals("Bob Book " + n, friends.getItem(1).getString("name"));
        assertEquals(invite.getString(R.string.same_city_section, "Madrid"), friends.getHeaderTitle(1));

        shadowOf(invite).clickMenuItem(R.id.item_inviteFriends);
        // Inviting with no one selected only shows a toast.
        assertEquals(invite.getString(R.string.select_at_least_one), ShadowToast.getTextOfLatestToast());

        // Calling the fragment's query listener directly has the same effect as typing in the
        // search box.
        fragment.onQueryTextChange("bob"); // typed in the search box
        waitUntil(() -> friends.getCount() == 1);
        // In the filtered list row 0 is the second friend; after the filter is cleared row 0 is
        // the first friend, so both end up selected only if selection survives filtering.
        friends.getView(0, null, list).performClick();
        fragment.onQueryTextChange("");
        waitUntil(() -> friends.getCount() == 2);
        friends.getView(0, null, list).performClick();
        shadowOf(invite).clickMenuItem(R.id.item_inviteFriends);
        waitUntil(() -> invite.getString(R.string.invite_success_toast).equals(ShadowToast.getTextOfLatestToast()));
        // Only the friend with an account gets a Notification row.
        waitUntil(() -> rows("classes/Notification", new JSONObject().put("userId", anaUser).put("type", "barInvite")).length() == 1);
        String bar = bar(name).getString("objectId");
        waitUntil(() -> { // a push for the bar to Ana's android installations
            JSONArray all = http("GET", BASE + "/pushes", null, false).getJSONArray("data");
            for (int i = 0; i < all.length(); i++) {
                String push = all.get(i).toString();
                if (push.contains(bar) && push.contains(anaUser) && push.contains("\"deviceType\":\"android\"")) return true;
            }
            return false;
        });
    }

    @Test
    public void invitationThatCanNotBeSentSaysSoAndAScreenLeftMeanwhileIsLeftAlone() throws Exception {
        JSONObject fb = graphUser(new JSONObject().put("name", "Oto Invite " + System.nanoTime()));
        // A fixed name is enough here, since only this user's friend list is read.
        JSONObject bob = graphUser(new JSONObject().put("name", "Bob Book").put("location", "Madrid, Spain"));
        makeFriends(fb, bob);
        InviteFriendsToBarActivity invite = inviteScreen(fb, 1);
        StickyListHeadersListView list = (StickyListHeadersListView) invite.findViewById(R.id.listView_userFriends);
        ((InviteFriendsToBarAdapter) list.getAdapter()).getView(0, null, list).performClick();
        // Ending the session makes the invitation fail on the server.
        endSession();
        shadowOf(invite).clickMenuItem(R.id.item_inviteFriends);
        waitUntil(() -> invite.getString(R.string.invite_error_toast).equals(ShadowToast.getTextOfLatestToast()));
        // A failed send keeps the screen open for another try.
        assertFalse(invite.isFinishing());

        // Sent again, and the screen closed before the sending ends.
        CountDownLatch slow = slowBackground();
        // The send is queued behind the held task, so it cannot finish before the screen goes.
        shadowOf(invite).clickMenuItem(R.id.item_inviteFriends);
        // finish plus leave pauses, stops and destroys the screen while the send is still waiting.
        invite.finish();
        leave(invite);
        // Releasing the latch lets the queued send run against a screen that is gone.
        slow.countDown();
        // Queued after the send on the same serial executor, this task completes only once the
        // send has run, so the wait covers it.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        waitUntil(after::isDone);
    }

    // ---- helpers ----

    /** The invite screen, from the detail of the bar this user is hopped in at, once it lists this many friends. */
    private InviteFriendsToBarActivity inviteScreen(JSONObject fb, int count, String... friends) throws Exception {
        LocalDetailActivity detail = hoppedInDetail(fb, friends);
        // Location permission and an enabled GPS provider are needed before the invite screen can
        // locate the device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) detail.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        waitUntil(() -> detail.findViewById(R.id.button_inviteFriends).isShown());
        detail.findViewById(R.id.button_inviteFriends).performClick();
        InviteFriendsToBarActivity invite = next(InviteFriendsToBarActivity.class);
        StickyListHeadersListView list = (StickyListHeadersListView) invite.findViewById(R.id.listView_userFriends);
        // A fix is sent on every poll, since the screen may only start listening some time after
        // it opens.
        waitUntil(() -> {
            moveTo(invite, lat, lng);
            return list.getAdapter() != null && list.getAdapter().getCount() == count;
        });
        return invite;
    }

    /** What the map stand-in keeps (it draws nothing). */
    private static String kept(Object map, String field) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses.
        Field f = map.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(map).toString();
    }

    /** The user is hopped in at the bar: the app starts again and the drawer's hop row opens the bar. */
    private LocalDetailActivity hoppedInDetail(JSONObject fb, String... friends) throws Exception {
        login(fb);
        String me = ParseUser.getCurrentUser().getObjectId();
        for (String friend : friends) {
            addRelation(me, "friendsBarking", pointer("_User", friend));
        }
        openHop(me, name);
        // A fresh start lets the app find the hop written directly on the server.
        Robolectric.buildActivity(LoginActivity.class).setup();
        MenuActivity menu = next(MenuActivity.class);
        ListView drawer = (ListView) menu.findViewById(R.id.listview_items);
        waitUntil(() -> drawerRow(drawer, R.id.hopped_in) >= 0);
        // The row position is read again, after the wait has shown the row exists.
        drawer.performItemClick(null, drawerRow(drawer, R.id.hopped_in), 0);
        return next(LocalDetailActivity.class);
    }

    /** Puts the device at (lat, lng), opens Nearby from the drawer and taps the bar in the list. */
    private LocalDetailActivity openFromList(MenuActivity menu, double lat) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) menu.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ListView drawer = (ListView) menu.findViewById(R.id.listview_items);
        drawer.performItemClick(null, drawerRow(drawer, R.id.nearby_fragment), 0);
        waitUntil(() -> {
            // The fix is repeated on every poll until the list shows the bar, as the Nearby screen
            // may start listening late.
            moveTo(menu, lat, lng);
            return row((ListView) menu.findViewById(R.id.listView_nearbyPlaces), name) >= 0;
        });
        ListView list = (ListView) menu.findViewById(R.id.listView_nearbyPlaces);
        list.performItemClick(null, row(list, name), 0);
        return next(LocalDetailActivity.class);
    }

    private static void moveTo(Context context, double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        // Both clocks are stamped so the fix reads as taken now, in wall-clock time and in time
        // since boot.
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    private static int row(ListView list, String bar) {
        for (int i = 0; i < list.getCount(); i++) {
            // Rows that are not ParseBar items are skipped.
            if (list.getItemAtPosition(i) instanceof ParseBar && bar.equals(((ParseBar) list.getItemAtPosition(i)).getName())) {
                return i;
            }
        }
        // -1 when the bar is absent, which the polling conditions test for.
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

    /** A BarKing user made elsewhere (another device). */
    private static String parseUser(String name, String facebookId) throws Exception {
        // A nanoTime username keeps every created account distinct; the password is never used to
        // log in.
        return parse("POST", "users", new JSONObject().put("username", "u" + System.nanoTime()).put("password", "p")
                .put("name", name).put("gender", "male").put("facebookId", facebookId)).getString("objectId");
    }

    private static void addRelation(String user, String key, JSONObject object) throws Exception {
        // The AddRelation operation adds to the relation without replacing what it already holds.
        parse("PUT", "users/" + user, new JSONObject().put(key, new JSONObject().put("__op", "AddRelation")
                .put("objects", new JSONArray().put(object))));
    }

    private static JSONObject bar(String name) throws Exception {
        // getJSONObject(0) throws if no bar has this name; the test's bar names are unique, so at
        // most one matches.
        return pointer("Bar", rows("classes/Bar", new JSONObject().put("name", name)).getJSONObject(0).getString("objectId"));
    }

    /** Checks the message of the open ChooseFragmentDialog and taps its option. */
    private static void choose(FragmentActivity activity, int option, String message) {
        // The message is asserted first, so a dialog asking something else fails before an option
        // is tapped.
        assertEquals(message, dialogText(activity));
        choose(activity, option);
    }

    /** An open hop of the user at the bar, in the user's hops relation, as saved on another device. */
    private static String openHop(String user, String bar) throws Exception {
        // The hop is saved unavailable to chat.
        String id = parse("POST", "classes/Hop", new JSONObject().put("user", pointer("_User", user))
                .put("bar", bar(bar)).put("availableToChat", false)).getString("objectId");
        addRelation(user, "hops", pointer("Hop", id));
        return id;
    }

    private static JSONObject one(String className, JSONObject where) throws Exception {
        JSONArray found = rows("classes/" + className, where);
        // Fails the test unless exactly one row matches.
        assertEquals(1, found.length());
        return found.getJSONObject(0);
    }

    /** The Open Graph action of the user's story, as the Graph stand-in got it; its message is the text. */
    private static JSONObject story(JSONObject fb, String text) throws Exception {
        JSONObject[] story = new JSONObject[1];
        waitUntil(() -> {
            JSONArray all = http("GET", BASE + "/graph/test/shares", null, false).getJSONArray("data");
            for (int i = 0; i < all.length(); i++) {
                // If this user has several shares, the last one listed is kept.
                if (all.getJSONObject(i).getString("from").equals(fb.getString("id"))) story[0] = all.getJSONObject(i);
            }
            return story[0] != null;
        });
        JSONObject action = story[0].getJSONObject("content").getJSONObject("action");
        // The story must carry the exact text as its message.
        assertEquals(text, action.getJSONObject("properties").getString("message"));
        return action;
    }
}
