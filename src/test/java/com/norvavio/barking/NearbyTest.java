/*
 * Robolectric tests of the Nearby screen in MenuActivity, run against a live backend through the
 * parse helper. Each test seeds bars, users and hops there, logs in, places the device with
 * locate, and opens a tab with open or tab. Because the lists load asynchronously, each test then
 * polls with waitUntil. Every bar name ends with the per-run tag, so names and waitForRow ignore
 * bars left by other runs. Every hop a test creates is recorded in hops and closed by endHops
 * afterwards. Location must be set up with locate before a tab is opened for the list to load from
 * the run's spot.
 */
package com.norvavio.barking;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norvavio.barking.activity.LocalDetailActivity;
import com.norvavio.barking.activity.MenuActivity;
import com.norvavio.barking.activity.WebViewTranslucentActivity;
import com.norvavio.barking.activity.tutorial.NearbyTutorialActivity;
import com.norvavio.barking.fragment.nearby.BaseNearbyFragment;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.view.RangeSeekBar;
import com.parse.ParseUser;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's Nearby screen: its five tabs of bars, the tutorial, references and suggest-a-place. */
public class NearbyTest extends AppTest {

    /**
     * A leading space plus the nanosecond clock, appended to every seeded bar name; names keeps
     * only list entries ending with it.
     */
    private final String tag = " " + System.nanoTime();
    /**
     * Object ids of the Hop rows created by hop in the current test, read back by endHops.
     */
    private final List<String> hops = new ArrayList<>();
    // A spot of its own per run, far from the seeded cities, so few bars of other runs are within 100 km.
    private double lat = 45 + new Random().nextDouble() * 20, lng = 15 + new Random().nextDouble() * 45;

    /**
     * Runs after each test and gives every recorded hop a fixed past endedAt, so those check-ins
     * are closed once the test is over.
     */
    @After
    public void endHops() throws Exception {
        for (String id : hops) {
            // One PUT per hop; a backend Date goes as an object with __type Date and an ISO
            // string.
            parse("PUT", "classes/Hop/" + id, new JSONObject().put("endedAt",
                    new JSONObject().put("__type", "Date").put("iso", "2020-01-01T00:00:00.000Z")));
        }
    }

    @Test
    public void nearbyListShowsBarsWithDistancePeopleAndFriendsAndOpensDetail() throws Exception {
        // Near sits at the run's spot and Far 0.02 degrees north. That is about 0.02 × 111.2 km ≈
        // 2.22 km ≈ 1.38 mi, which the row shows as 1.4 mi.
        String near = bar("Near" + tag, 0), far = bar("Far" + tag, 0.02);
        // Two fresh users, both checked in at Near below, so its row counts 2 people; only the
        // first becomes a friend, giving 1 friend.
        String friend = user("male", "1990-01-01", "Single"), other = user("female", "1991-01-01", "Single");
        hop(friend, near);
        hop(other, near);
        MenuActivity menu = login(graphUser(new JSONObject().put("name", "Nina Nearby")));
        // Must follow login, because befriend reads the current user's id.
        befriend(friend);

        // Location is granted and simulated before the tab opens, so the first load already has
        // the run's spot.
        locate(true);
        ListView list = open(menu, 0);
        // The friends count shows once the friends query answers, which can be after the list.
        waitUntil(() -> "1 friend".equals(text(waitForRow(list, "Near" + tag), R.id.textView_friendsCounter)));
        // The row is looked up again after the wait, since the list may have rebuilt its children
        // while the friends count arrived.
        View row = waitForRow(list, "Near" + tag);
        assertEquals("0.0 mi", text(row, R.id.textView_meters));
        assertEquals("2 people", text(row, R.id.textView_peopleCount));
        assertEquals("1.4 mi", text(waitForRow(list, "Far" + tag), R.id.textView_meters));

        // Clicking a bar row starts LocalDetailActivity with the bar as the parcelable extra named
        // bar.
        list.performItemClick(row, list.getPositionForView(row), 0);
        LocalDetailActivity detail = next(LocalDetailActivity.class);
        assertEquals(near, ((ParseBar) detail.getIntent().getParcelableExtra("bar")).getObjectId());

        // The toolbar search is submitted; bars counts every bar item, not only this run's, so a
        // count of 1 means the query left only Far.
        search(menu, "Far" + tag);
        waitUntil(() -> bars(list) == 1);
        waitForRow(list, "Far" + tag);
    }

    @Test
    public void withoutPermissionTheButtonAsksForItADenialExplainsAndAGrantLoadsTheList() throws Exception {
        // No locate call here, so the fine location permission has not been granted and the tab
        // opens on the offline message.
        bar("Granted" + tag, 0);
        MenuActivity menu = login(graphUser(new JSONObject().put("name", "Otto Offline")));
        ListView list = open(menu, 0);
        waitUntil(() -> menu.getString(R.string.permissions_offline).equals(message(list)));
        // The package manager shadow lets the test decide what
        // shouldShowRequestPermissionRationale answers.
        ShadowPackageManager device = shadowOf(menu.getPackageManager());

        // With the rationale flag on, a denial makes the app show its rationale dialog; its
        // negative button leaves the offline message in place.
        device.setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        answerPermission(menu, list, false);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.permission_location_rational), shadowOf(rationale).getMessage().toString());
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Drains the main looper so the dialog's click handling has run before the message is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(menu.getString(R.string.permissions_offline), message(list));

        // Denied for good: the system no longer explains; the first such denial arms the settings dialog, the next shows it.
        device.setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        answerPermission(menu, list, false);
        // The latest dialog is still the rationale dialog, which proves this first rationale-less
        // denial opened nothing new.
        assertEquals(rationale, ShadowAlertDialog.getLatestAlertDialog());
        answerPermission(menu, list, false);
        assertEquals(menu.getString(R.string.permission_location_settings_rational),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // answerPermission calls locate(true) before delivering the grant, so the list loads and
        // the Granted bar appears.
        answerPermission(menu, list, true);
        waitForRow(list, "Granted" + tag);
    }

    @Test
    public void withLocationOffTheServiceViewShows() throws Exception {
        // locate(false) still grants the permission but disables both providers and simulates no
        // fix, so the tab reports the service as off.
        MenuActivity menu = login(graphUser(new JSONObject().put("name", "Olga Offline")));
        locate(false);
        ListView list = open(menu, 0);
        waitUntil(() -> menu.getString(R.string.service_offline).equals(message(list)));
    }

    @Test
    public void firstVisitShowsTutorialAndTheFooterOpensReferencesAndSuggestsAPlace() throws Exception {
        // A fresh user's first visit to Nearby starts the tutorial activity.
        MenuActivity menu = login(graphUser(new JSONObject().put("name", "Tea Tutorial")));
        locate(true);
        ListView list = open(menu, 0);

        NearbyTutorialActivity tutorial = next(NearbyTutorialActivity.class);
        ViewPager pages = (ViewPager) tutorial.findViewById(R.id.pager);
        ViewGroup bullets = (ViewGroup) tutorial.findViewById(R.id.bullet_wrapper);
        View arrow = tutorial.findViewById(R.id.current_arrow);
        // The arrow's starting x, used to measure how far it moves.
        float first = arrow.getX();
        // Jumping to page 2 must mark only bullet 2 as selected and move the arrow two bullet
        // widths.
        pages.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 5; i++) {
            assertEquals(i == 2 ? R.drawable.oval_selected_item : R.drawable.oval_normal_item, shadowOf(
                    ((ImageButton) bullets.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
        // A bullet width is widthPixels / 5 in integer division; for example, a 320 px wide screen
        // gives 64, so the arrow moves 128 px.
        assertEquals(2 * (tutorial.getResources().getDisplayMetrics().widthPixels / 5), arrow.getX() - first, 0.01);
        // The OK button must finish the tutorial.
        tutorial.findViewById(R.id.btn_ok).performClick();
        assertTrue(tutorial.isFinishing());

        // The footer is added once the list has bars, and the later clicks need it.
        waitUntil(() -> list.getFooterViewsCount() == 1 && bars(list) > 0);
        // The last adapter position is the footer, so getView returns the footer's own view with
        // its buttons.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        list.performItemClick(footer, list.getAdapter().getCount() - 1, 0);
        // The references button opens WebViewTranslucentActivity, and the test checks the text its
        // WebView loaded.
        footer.findViewById(R.id.btn_references).performClick();
        WebViewTranslucentActivity references = next(WebViewTranslucentActivity.class);
        assertTrue(shadowOf((WebView) references.findViewById(R.id.webview_content)).getLastLoadData().data
                .contains("Bar listings by the stand-in backend"));

        // Suggest-a-place starts a chooser wrapping a mail intent. Its text is bar_suggestion_text
        // filled with "lat, lng"; for example, 50.5 and 20.25 give "50.5, 20.25".
        footer.findViewById(R.id.button_suggestionPlace).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(menu.getString(R.string.bar_suggestion_text, lat + ", " + lng), mail.getStringExtra(Intent.EXTRA_TEXT));

        // Drains every activity start recorded so far, so the assertNull below sees only what
        // reopening Nearby starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the screens opened so far
        }
        // Opening Nearby a second time must not start the tutorial again.
        open(menu, 0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void hopsTabListsBarsWithPeopleNowMostFirstAndSearchesBarsAndCities() throws Exception {
        // Hops below give One 1 person, Two 2 and Away 3. Away lies 1.5 degrees north, about 167
        // km, and Lisbon is far from the spot. Only Two then One are expected nearby, ordered by
        // people.
        String one = bar("One" + tag, 0), two = bar("Two" + tag, 0.01), away = bar("Away" + tag, 1.5);
        String lisbon = barAt("Lis" + tag, 38.73, -9.14);
        // A bar with no check-ins, which the tab must leave out.
        bar("Idle" + tag, 0);
        for (String b : new String[] {one, two, two, away, away, away, lisbon}) {
            // Each check-in is made by a fresh user, so the counts equal the number of appearances
            // in the array.
            hop(user("female", "1990-01-01", "Single"), b);
        }
        MenuActivity menu = login(graphUser(new JSONObject().put("name", "Hugo Hops")));
        locate(true);
        ListView list = open(menu, 1);
        waitUntil(() -> names(list).equals(Arrays.asList("Two" + tag, "One" + tag)));

        // A bar-name search narrows the tab to the one matching bar.
        search(menu, "One" + tag);
        waitUntil(() -> names(list).equals(Arrays.asList("One" + tag)));

        search(menu, "Lisbon");
        // Position 0 is the list header, which carries the city cell.
        View header = list.getAdapter().getView(0, null, list);
        // The city cell becomes visible once the city search answers.
        waitUntil(() -> header.findViewById(R.id.frameLayout_city).getVisibility() == View.VISIBLE);
        assertEquals("Lisbon", text(header, R.id.textView_cityCell));
        // Tapping the city lists bars around Lisbon, which includes the bar seeded at those
        // coordinates.
        header.performClick();
        waitUntil(() -> names(list).contains("Lis" + tag));
    }

    @Test
    public void friendsHopsTabListsBarsWhereFriendsAreCheckedInNow() throws Exception {
        // Strange gets two strangers and Pal one friend plus one stranger; only Pal must appear,
        // even though Strange has as many people.
        String pal = bar("Pal" + tag, 0), strange = bar("Strange" + tag, 0.01);
        String friend = user("male", "1990-01-01", "Single");
        hop(friend, pal);
        hop(user("female", "1990-01-01", "Single"), pal);
        hop(user("female", "1990-01-01", "Single"), strange);
        hop(user("female", "1990-01-01", "Single"), strange);
        MenuActivity menu = login(graphUser(new JSONObject().put("name", "Fred Friends")));
        befriend(friend);
        locate(true);
        ListView list = open(menu, 2);
        waitUntil(() -> names(list).equals(Arrays.asList("Pal" + tag)));
    }

    @Test
    public void bestOfDayListsTodaysTopBarsAndTheArrowsWrapAroundTheWeek() throws Exception {
        // Top has 2 check-ins, Second 1 and Away 3; Away is 1.5 degrees off, so today's expected
        // list is Top then Second.
        String top = bar("Top" + tag, 0), second = bar("Second" + tag, 0.01), away = bar("Away" + tag, 1.5);
        for (String b : new String[] {second, top, top, away, away, away}) {
            hop(user("female", "1990-01-01", "Single"), b);
        }
        MenuActivity menu = login(graphUser(new JSONObject().put("name", "Bea Best")));
        locate(true);
        ListView list = open(menu, 3);
        List<String> today = Arrays.asList("Top" + tag, "Second" + tag);
        waitUntil(() -> names(list).equals(today));

        View page = page(list);
        String[] days = menu.getResources().getStringArray(R.array.days_of_week);
        // DAY_OF_WEEK runs from 1 to 7, so subtracting 1 gives a 0-based index into days_of_week.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        // Seven steps back, then seven forward, which ends on today again.
        for (int step : new int[] {-1, -1, -1, -1, -1, -1, -1, 1, 1, 1, 1, 1, 1, 1}) {
            page.findViewById(step < 0 ? R.id.imageView_DaysOfWeekBack : R.id.imageView_DaysOfWeekNext).performClick();
            // Adding 7 before the modulo keeps the index non-negative; for example, from 0 with
            // step -1, (0 - 1 + 7) % 7 = 6.
            day = (day + step + 7) % 7;
            assertEquals(days[day].toLowerCase(), text(page, R.id.textView_dayOfWeek));
            // Each arrow tap reloads the list, so the test waits for the loader to hide before the
            // next tap.
            waitUntil(() -> page.findViewById(R.id.progressBar_loader).getVisibility() == View.GONE);
        }
        // After the full round trip the list must again show today's bars in the same order.
        assertEquals(today, names(list));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void interestPanelFindsBarsRankedByTheCheckedInPeopleWhoMatch() throws Exception {
        // Crowd has two single women, Mixed one single woman and two men, and Taken one married
        // woman.
        String crowd = bar("Crowd" + tag, 0), mixed = bar("Mixed" + tag, 0.01), taken = bar("Taken" + tag, 0.02);
        hop(user("female", "1990-01-01", "Single"), crowd);
        hop(user("female", "1985-01-01", "Single"), crowd);
        hop(user("female", "1992-01-01", "Single"), mixed);
        hop(user("male", "1990-01-01", "Single"), mixed);
        hop(user("male", "1990-01-01", "Single"), mixed);
        hop(user("female", "1990-01-01", "Married"), taken);
        MenuActivity menu = login(graphUser(new JSONObject().put("name", "Ivo Interest").put("gender", "female")
                .put("interested_in", new JSONArray().put("male"))));
        locate(true);
        ListView list = open(menu, 4);
        View page = page(list);
        waitUntil(() -> page.findViewById(R.id.relativeLayout_interest).getVisibility() == View.VISIBLE);
        // Selects women and single status in the panel, then runs the search. Crowd, with two
        // matches, must rank above Mixed, with one, and Taken is excluded.
        page.findViewById(R.id.linearLayout_grilInterest).performClick();
        page.findViewById(R.id.linearLayout_InterestSingleSelect).performClick();
        page.findViewById(R.id.textView_findByInterest).performClick();
        waitUntil(() -> names(list).equals(Arrays.asList("Crowd" + tag, "Mixed" + tag)));

        // Back in the app the panel opens again; the lowest age moved to the oldest group (36 and up).
        backInTheApp(menu);
        // Pausing and resuming reopens the interest panel, which the test waits for before
        // changing ages.
        waitUntil(() -> page.findViewById(R.id.relativeLayout_interest).getVisibility() == View.VISIBLE);
        ViewGroup ages = (ViewGroup) page.findViewById(R.id.inner_interest_wrapper);
        // Raises the lowest selected age on every RangeSeekBar in the panel. After that only Crowd
        // still has a match.
        for (int i = 0; i < ages.getChildCount(); i++) {
            if (ages.getChildAt(i) instanceof RangeSeekBar) {
                ((RangeSeekBar<Integer>) ages.getChildAt(i)).setSelectedMinValue(80);
            }
        }
        page.findViewById(R.id.textView_findByInterest).performClick();
        waitUntil(() -> names(list).equals(Arrays.asList("Crowd" + tag)));
    }

    @Test
    public void withNobodyAroundTheTabsSayNoFriendsNoBestOfTheDayAndNoMatch() throws Exception {
        MenuActivity menu = login(graphUser(new JSONObject().put("name", "Lone Lola")));
        // The spot is moved before locate, which reads lat and lng; no bars are seeded here.
        lat = -45; // open sea, where no test puts bars
        lng = -20;
        locate(true);
        // The friends tab is empty, since no friend is checked in anywhere.
        ListView friends = open(menu, 2);
        waitUntil(() -> menu.getString(R.string.FILTER_FRIEND_HOPS_EMPTY_MESSAGE).equals(message(friends)));
        // Nearby is already open, so tab switches pages without going through the drawer.
        ListView best = tab(menu, 3);
        waitUntil(() -> menu.getString(R.string.FILTER_BEST_PER_DAY_EMPTY_MESSAGE).equals(message(best)));
        ListView interest = tab(menu, 4);
        waitUntil(() -> page(interest).findViewById(R.id.relativeLayout_interest).getVisibility() == View.VISIBLE);
        // The interest search runs with the panel's default choices and finds nobody.
        page(interest).findViewById(R.id.textView_findByInterest).performClick();
        waitUntil(() -> menu.getString(R.string.FILTER_INTEREST_EMPTY_MESSAGE).equals(message(interest)));
        // The empty-match state shows no action button.
        assertEquals(View.GONE, page(interest).findViewById(R.id.button_emptyState).getVisibility());

        // The location permission taken away meanwhile: back in the app, the view offers to ask again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Pausing and resuming makes the tab check the permission again, now denied, so it shows
        // the offline message with its button.
        backInTheApp(menu);
        waitUntil(() -> menu.getString(R.string.permissions_offline).equals(message(interest)));
        assertEquals(View.VISIBLE, page(interest).findViewById(R.id.button_emptyState).getVisibility());
    }

    // ---- helpers ----

    private String bar(String name, double north) throws Exception {
        // north is a latitude offset in degrees from the run's spot; the longitude stays the same.
        return barAt(name, lat + north, lng);
    }

    private static String barAt(String name, double latitude, double longitude) throws Exception {
        // Creates a Bar row with a backend GeoPoint and returns its objectId.
        return parse("POST", "classes/Bar", new JSONObject().put("name", name).put("geoPoint", new JSONObject()
                .put("__type", "GeoPoint").put("latitude", latitude).put("longitude", longitude))).getString("objectId");
    }

    private String user(String gender, String birth, String status) throws Exception {
        // The nanosecond clock keeps usernames distinct between calls.
        String name = "u" + System.nanoTime();
        // birthDate is stored as midnight UTC of the given yyyy-MM-dd day.
        return parse("POST", "users", new JSONObject().put("username", name).put("password", "p").put("name", name)
                .put("gender", gender).put("relationshipStatus", status).put("birthDate", new JSONObject()
                        .put("__type", "Date").put("iso", birth + "T00:00:00.000Z"))).getString("objectId");
    }

    private void hop(String user, String bar) throws Exception {
        // Creates the Hop linking user and bar through pointers, and records its id so endHops can
        // close it.
        hops.add(parse("POST", "classes/Hop", new JSONObject().put("user", pointer("_User", user))
                .put("bar", pointer("Bar", bar))).getString("objectId"));
    }

    private void befriend(String... friends) throws Exception {
        // Calls the addAsFriends cloud function for the logged-in user, so a session must exist
        // first.
        parse("POST", "functions/addAsFriends", new JSONObject().put("userId", ParseUser.getCurrentUser().getObjectId())
                .put("friends", new JSONArray(friends)));
    }

    /** Grants location; with location on, puts the device at the run's spot, else turns location off. */
    private void locate(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is always off, so GPS alone decides whether location is on.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        // The fix carries the current time and the run's lat and lng as they stand when locate is
        // called.
        here.setTime(System.currentTimeMillis());
        // When location is off, no fix is simulated at all.
        if (on) {
            shadowOf(lm).simulateLocation(here);
        }
    }

    /**
     * Taps the tab's button, which asks for location, and answers as the system's permission screen does
     * (a grant puts the device at the run's spot).
     */
    private void answerPermission(MenuActivity menu, ListView list, boolean grant) {
        // The empty-state button makes the app request the permission, which shows up as an
        // activity started for result.
        page(list).findViewById(R.id.button_emptyState).performClick();
        Intent asked = shadowOf(menu).getNextStartedActivityForResult().intent;
        String[] names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // The request must name fine location first.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, names[0]);
        // On a grant the fix is put in place before the result arrives, so the app finds a
        // location when it reacts.
        if (grant) {
            locate(true);
        }
        // Builds the result the way the system's permission screen does: the same names plus one
        // grant or deny code per name.
        shadowOf(menu).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        // Drains the looper so the app's permission callback and any dialog it opens have run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens Nearby from the drawer and shows tab i; gives its list. */
    private ListView open(MenuActivity menu, int tab) {
        // tapDrawer switches the menu to the Nearby fragment, then tab selects the page.
        tapDrawer(menu, R.id.nearby_fragment);
        return tab(menu, tab);
    }

    /** Shows tab i of the Nearby screen; gives its list. */
    private static ListView tab(MenuActivity menu, int tab) {
        ViewPager pager = (ViewPager) menu.findViewById(R.id.pager_friends);
        // Idling after the page change lets the pager attach the tab's fragment.
        pager.setCurrentItem(tab);
        shadowOf(Looper.getMainLooper()).idle();
        // The Nearby fragment is found by the tag MenuActivity, and its child fragments are the
        // tabs.
        Fragment nearby = menu.getSupportFragmentManager().findFragmentByTag("MenuActivity");
        for (Fragment f : nearby.getChildFragmentManager().getFragments()) {
            // Null entries in the child list are skipped; each tab is matched by getPosition, not
            // by its index in the list.
            if (f != null && ((BaseNearbyFragment) f).getPosition() == tab) {
                return (ListView) f.getView().findViewById(R.id.listView_nearbyPlaces);
            }
        }
        // No child fragment reports that position.
        throw new AssertionError("no tab " + tab);
    }

    private static void search(MenuActivity menu, String query) {
        Toolbar toolbar = (Toolbar) menu.findViewById(R.id.toolbar);
        ((SearchView) MenuItemCompat.getActionView(
                toolbar.getMenu().findItem(R.id.item_searchNearby))).setQuery(query, true);
    }

    private static View waitForRow(ListView list, String name) {
        // A one-element array lets the polling lambda hand the row back.
        View[] row = new View[1];
        waitUntil(() -> {
            // Only laid-out children are scanned, so the row must currently be on screen.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = (TextView) list.getChildAt(i).findViewById(R.id.textView_barName);
                if (t != null && name.equals(t.getText().toString())) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return row[0];
    }

    /** The names of this run's bars that the list shows, top first. */
    private List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Starts after the headers and covers only bar items, leaving out the footer. Names of
        // other runs lack the tag and are dropped.
        for (int i = list.getHeaderViewsCount(); i < list.getHeaderViewsCount() + bars(list); i++) {
            String name = ((ParseBar) list.getAdapter().getItem(i)).getName();
            if (name.endsWith(tag)) {
                names.add(name);
            }
        }
        return names;
    }

    /** The tab's page, the list's ancestor in the pager. */
    private static View page(ListView list) {
        View v = list;
        // Climbs parents until the direct parent is a ViewPager, so the list must sit inside one.
        while (!(v.getParent() instanceof ViewPager)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The user leaves the app and comes back to this screen. */
    private static void backInTheApp(Activity screen) {
        Instrumentation device = InstrumentationRegistry.getInstrumentation();
        // Pause then resume through instrumentation, which runs the screen's onPause and onResume.
        device.callActivityOnPause(screen);
        device.callActivityOnResume(screen);
    }

    /** The message the tab shows instead of its list, if any. */
    private static String message(ListView list) {
        View page = page(list);
        // Returns null while the error view is hidden, and also when the text view inside it is
        // not visible.
        return page.findViewById(R.id.linearLayout_errorView).getVisibility() == View.VISIBLE
                ? text(page, R.id.textView_emptyStateText) : null;
    }

    private static int bars(ListView list) {
        // Adapter count minus headers and footers; for example, 5 items with 1 header and 1 footer
        // give 3 bars.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static String text(View row, int id) {
        TextView t = (TextView) row.findViewById(id);
        // A hidden view yields null, so assertions on absent counters compare against null.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }
}
