/*
 * Tests the main screen after login: the drawer header, its entries and the content fragment each
 * one swaps in, the hop and chat rows built from backend data, log out, the About pages, and the
 * deep link. fbUser creates a male Graph user with a unique email, and bar looks up a seeded Bar
 * row by name. Each test logs in first and then acts only through the drawer, About views or
 * intents, reading results back from the fragment manager, the started-activity queue, local
 * storage and backend rows.
 */
package com.norvavio.barking;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.norvavio.barking.activity.ChatActivity;
import com.norvavio.barking.activity.LocalDetailActivity;
import com.norvavio.barking.activity.LoginActivity;
import com.norvavio.barking.activity.MenuActivity;
import com.norvavio.barking.activity.WebViewActivity;
import com.norvavio.barking.adapter.DrawerAdapter;
import com.norvavio.barking.database.DatabaseManager;
import com.norvavio.barking.fragment.AboutFragment;
import com.norvavio.barking.fragment.FavoritesFragment;
import com.norvavio.barking.fragment.FriendsFragment;
import com.norvavio.barking.fragment.MenuFragment;
import com.norvavio.barking.fragment.NearbyFragment;
import com.norvavio.barking.model.chat.Chat;
import com.norvavio.barking.model.menu.Notification;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.user.UserParcel;
import com.norvavio.barking.utils.CacheUtil;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: drawer, its entries, log out, About and the deep link. */
public class MenuTest extends AppTest {

    /**
     * The name is the given first word plus a fixed surname; the header test expects only the
     * first word to be shown.
     */
    private static JSONObject fbUser(String first) throws Exception {
        return graphUser(new JSONObject().put("name", first + " Menu").put("gender", "male")
                .put("email", "menu" + System.nanoTime() + "@example.com"));
    }

    private static JSONObject bar(String name) throws Exception {
        // Returns the first Bar row with that name. getJSONObject(0) throws when no such row
        // exists.
        return rows("classes/Bar", new JSONObject().put("name", name)).getJSONObject(0);
    }

    @Test
    public void mainScreenDrawerShowsTheUserAndEachItemReplacesTheContentAndIsMarked() throws Exception {
        MenuActivity menu = login(fbUser("Beto"));
        TextView name = (TextView) menu.findViewById(R.id.textView_profileName);
        waitUntil(() -> "Beto".equals(name.getText().toString()));
        ImageView picture = (ImageView) menu.findViewById(R.id.imageView_profile);
        waitUntil(() -> picture.getDrawable() instanceof BitmapDrawable); // from the Graph stand-in

        ListView list = drawer(menu);
        DrawerAdapter adapter = (DrawerAdapter) list.getAdapter();
        // The first five adapter items must be these entries in this order, and the item right
        // after them must be a section header.
        int[] rows = {R.string.menu_friends, R.string.menu_nearby, R.string.menu_favorites, R.string.menu_about, R.string.menu_logout};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(menu.getString(rows[i]), adapter.getItem(i).getName());
        }
        assertEquals(DrawerAdapter.VIEW_TYPE_SECTION, adapter.getItemViewType(rows.length));

        // Each pair is a drawer item id and the fragment class it puts under the MenuActivity tag.
        // The checked row must map back to the tapped id.
        Object[][] entries = {{R.id.nearby_fragment, NearbyFragment.class}, {R.id.favorites_menu, FavoritesFragment.class},
                {R.id.about_menu, AboutFragment.class}, {R.id.friends_fragment, FriendsFragment.class}};
        for (Object[] entry : entries) {
            tapDrawer(menu, (Integer) entry[0]);
            Fragment content = menu.getSupportFragmentManager().findFragmentByTag("MenuActivity");
            assertEquals(entry[1], content.getClass());
            assertEquals(entry[0], adapter.getItem(list.getCheckedItemPosition()).getItemId());
        }
    }

    @Test
    public void mainScreenHopRowOpensTheBarAndChatRowOpensTheChat() throws Exception {
        // The match user is created directly through the users endpoint, so it has a display name
        // but no Facebook link.
        JSONObject match = parse("POST", "users", new JSONObject().put("username", "match" + System.nanoTime())
                .put("password", "pw").put("name", "Carla Match"));
        MenuActivity menu = login(fbUser("Dani"));
        ParseUser me = ParseUser.getCurrentUser();
        JSONObject bar = bar("Taberna del Sol");
        // An older hop at another bar that was never ended: the newest open hop is the current one.
        parse("POST", "classes/Hop", new JSONObject().put("user", pointer("_User", me.getObjectId()))
                .put("bar", pointer("Bar", bar("Bar La Latina").getString("objectId"))));
        // The newer hop is the open one available to chat, and it is the one the drawer must show.
        JSONObject hop = parse("POST", "classes/Hop", new JSONObject().put("user", pointer("_User", me.getObjectId()))
                .put("bar", pointer("Bar", bar.getString("objectId"))).put("availableToChat", true));

        // A menu left before its hop check answers (the check waits behind other background work)
        // is left alone by it.
        CountDownLatch busy = slowBackground();
        Robolectric.buildActivity(LoginActivity.class).setup();
        MenuActivity left = next(MenuActivity.class);
        // The drawer fragment of the menu that is left is kept so its private task field can be
        // read after the menu is gone.
        Object leftDrawer = left.getSupportFragmentManager().findFragmentById(R.id.fragment_drawerContent);
        left.finish();
        leave(left);
        busy.countDown();
        Field check = MenuFragment.class.getDeclaredField("checkHopTask");
        check.setAccessible(true);
        // checkHopTask is read by reflection. Waiting until it is null means the held check has
        // run to its end against the left fragment.
        waitUntil(() -> check.get(leftDrawer) == null);

        // The Chat goes from the match to the current user, on the current hop, already accepted.
        JSONObject chat = parse("POST", "classes/Chat", new JSONObject().put("userSent", pointer("_User", match.getString("objectId")))
                .put("userReceived", pointer("_User", me.getObjectId())).put("hop", pointer("Hop", hop.getString("objectId")))
                .put("accepted", true));
        // The chat this device took part in, as the meet-people screen stores it.
        DatabaseManager.getHelper().getChatDao().create(new Chat(chat.getString("objectId"), me.getObjectId(), false));

        // The user comes back to the app: the menu finds the open hop and its chat.
        Robolectric.buildActivity(LoginActivity.class).setup();
        menu = next(MenuActivity.class);
        ListView list = drawer(menu);
        DrawerAdapter adapter = (DrawerAdapter) list.getAdapter();
        // The hop and chat rows appear only after the menu's background loading, so the test waits
        // for both indices.
        waitUntil(() -> adapter.getHopIndex() >= 0 && adapter.getChatIndex() >= 0);
        // The hop row carries the bar of the newest open hop, not the bar of the older hop.
        assertEquals("Taberna del Sol", adapter.getItem(adapter.getHopIndex()).getName());
        assertEquals("Carla Match", adapter.getItem(adapter.getChatIndex()).getName());

        tapDrawer(menu, R.id.hopped_in);
        // The tap only starts the detail activity. Its intent is taken from the started-activity
        // queue and must carry the bar as a ParseBar parcel.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LocalDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(bar.getString("objectId"), ((ParseBar) opened.getParcelableExtra("bar")).getObjectId());

        tapDrawer(menu, R.id.has_chat);
        opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        // The chat row opens the chat with the match user wrapped in a UserParcel.
        assertEquals(match.getString("objectId"), ((UserParcel) opened.getParcelableExtra("userMatch")).getUser().getObjectId());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void logOutFromTheDrawerClearsLocalDataEndsSessionsAndShowsLogin() throws Exception {
        MenuActivity menu = login(fbUser("Eva"));
        ParseUser me = ParseUser.getCurrentUser();
        Notification stored = new Notification();
        stored.setType("barInvite");
        stored.setUserId(me.getObjectId());
        stored.setData("{}");
        DatabaseManager.getHelper().getNotificationDao().create(stored);
        // sFriends is a private static map, read by reflection. getFriends fills it, and the wait
        // confirms it is no longer empty before log out.
        Field friends = CacheUtil.class.getDeclaredField("sFriends");
        friends.setAccessible(true);
        CacheUtil.getFriends(me, (list, e) -> { });
        waitUntil(() -> !((Map<String, ?>) friends.get(null)).isEmpty());

        tapDrawer(menu, R.id.logout_menu);
        // Log out asks for confirmation, and the first option confirms it.
        choose(menu, 0);

        // Confirming clears the stored notifications and the friend cache, the Facebook token and
        // the Parse user, then finishes the menu and opens login.
        assertEquals(0, DatabaseManager.getHelper().getNotificationDao().countOf());
        assertTrue(((Map<String, ?>) friends.get(null)).isEmpty());
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(ParseUser.getCurrentUser());
        assertTrue(menu.isFinishing());
        LoginActivity login = next(LoginActivity.class);
        View button = login.findViewById(R.id.linearLayout_login);
        waitUntil(() -> button.getVisibility() == View.VISIBLE);
        JSONObject where = new JSONObject().put("user", pointer("_User", me.getObjectId()));
        // The user's server sessions are removed remotely, so the test waits until none are left.
        waitUntil(() -> rows("sessions", where).length() == 0);
    }

    @Test
    public void aboutEntriesOpenTheirPagesAndTheLicences() throws Exception {
        MenuActivity menu = login(fbUser("Fede"));
        tapDrawer(menu, R.id.about_menu);
        // Each row gives an About view id, the page title's string resource, and the URL the web
        // view must load.
        Object[][] entries = {{R.id.about_terms, R.string.about_terms, "http://www.venueapp.example/terms"},
                {R.id.about_privacy, R.string.about_privacy, "http://www.venueapp.example/privacy"},
                {R.id.about_link, R.string.app_name, "http://www.venueapp.example/"}};
        for (Object[] entry : entries) {
            menu.findViewById((Integer) entry[0]).performClick();
            WebViewActivity page = next(WebViewActivity.class);
            assertEquals(menu.getString((Integer) entry[1]), page.getTitle().toString());
            assertEquals(entry[2], shadowOf((WebView) page.findViewById(R.id.webview_content)).getLastLoadedUrl());
        }
        menu.findViewById(R.id.about_legal).performClick();
        WebViewActivity legal = next(WebViewActivity.class);
        assertEquals(menu.getString(R.string.about_legal), legal.getTitle().toString());
        // The legal entry loads the Play services licence text as data instead of loading a URL.
        assertEquals(GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(legal),
                shadowOf((WebView) legal.findViewById(R.id.webview_content)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void deepLinkWithBarIdOpensThatBarsDetail() throws Exception {
        login(fbUser("Gala"));
        JSONObject bar = bar("Bar La Latina");
        // The bar's page address, with the barId query, is encoded into the target_url parameter
        // of the app's own link scheme.
        Uri link = Uri.parse("barkingapp://open?target_url="
                + Uri.encode("https://www.venueapp.example/bar?barId=" + bar.getString("objectId")));
        // Another app opens the link: the package manager resolves it to the activity the manifest registers.
        Intent view = new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the browsable VIEW intent must land on MenuActivity, and that activity must be
        // exported so other apps can open it.
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo;
        assertEquals(MenuActivity.class.getName(), target.name);
        assertTrue(target.exported);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, view.setClassName(target.packageName, target.name))
                .setup().get();
        LocalDetailActivity detail = next(LocalDetailActivity.class);
        // The menu passes the barId on to the detail, and the detail's title fills in once the bar
        // has loaded.
        assertEquals(bar.getString("objectId"), detail.getIntent().getStringExtra("barId"));
        waitUntil(() -> "Bar La Latina".equals(String.valueOf(detail.getSupportActionBar().getTitle())));
        // The menu clears the link's data once it has used it.
        assertNull(menu.getIntent().getData());

        // A link without target_url opens the main screen and no bar.
        Robolectric.buildActivity(MenuActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("barkingapp://open"))
                .setClassName(target.packageName, target.name)).setup();
        // Every intent still in the queue is drained, and none of them may be the bar detail.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertTrue(!i.getComponent().getClassName().equals(LocalDetailActivity.class.getName()));
        }
    }
}
