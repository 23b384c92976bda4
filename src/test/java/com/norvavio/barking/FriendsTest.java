/*
 * Tests the Friends screen's three pager tabs (friends' actions feed, friends list, friend
 * requests) and the invite screen. Each test logs in with a Graph test user and first seeds the
 * backend through REST. appUser() creates Parse users, befriend() links two of them both ways, and
 * action() and request() add rows. tab() moves the pager and waits for the fragment's view.
 * search() types into the toolbar search. row() and text() read adapter rows, and started() pops
 * the next started intent. Checks cover screen contents and server effects: relations,
 * FriendRequest and Notification rows, recorded pushes and the invites the Graph endpoint
 * recorded.
 */
package com.norvavio.barking;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvavio.barking.activity.InviteFriendsActivity;
import com.norvavio.barking.activity.LocalDetailActivity;
import com.norvavio.barking.activity.MenuActivity;
import com.norvavio.barking.activity.ProfileActivity;
import com.norvavio.barking.fragment.friends.FriendsActionsFragment;
import com.norvavio.barking.fragment.friends.FriendsListFragment;
import com.norvavio.barking.fragment.friends.FriendsRequestsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Friends screen (feed, friends, requests) and inviting friends. */
public class FriendsTest extends AppTest {

    @Test
    public void feedShowsFriendsActionsNewestFirstFiltersPagesRefreshesAndOpens() throws Exception {
        JSONObject fb = fbUser("Ana Feed");
        String me = appUser(fb, "Ana Feed");
        // No Graph user is given, so this user has no facebookId or authData.
        String zoe = appUser(null, "Zoë Núñez");
        befriend(me, zoe);
        String sol = barId("Taberna del Sol");
        String latina = barId("Bar La Latina");
        // 21 hops plus the plan below make 22 actions by the friend, more than one page of 20.
        for (int i = 0; i < 21; i++) {
            action(zoe, "hop", sol);
        }
        // A user who is not a friend; his action must never appear.
        action(appUser(null, "Stranger Feed"), "hop", sol);
        // Created last, so newest-first puts the plan at row 1.
        action(zoe, "plan", latina);

        MenuActivity menu = login(fb);
        FriendsActionsFragment feed = tab(menu, FriendsActionsFragment.class, 0);
        ListView list = (ListView) feed.getView().findViewById(R.id.listView_listContent);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 21); // header + 20
        // Row 0 is the header, so the first action is at position 1.
        View first = row(list, 1);
        assertEquals("Zoë Núñez", text(first, R.id.textView_friendName));
        assertEquals(menu.getString(R.string.action_type_plan_label), text(first, R.id.textView_labelFriendPlace));
        assertEquals("Bar La Latina", text(first, R.id.textView_friendPlace));
        assertFalse(text(first, R.id.textView_friendTime).isEmpty());

        // Scrolling to the end loads the second page: 22 friend's actions in all, the stranger's none.
        list.setSelection(20);
        waitUntil(() -> list.getAdapter().getCount() == 23);

        // The search box filters by bar or user name, accents ignored.
        search(menu, "latina");
        // Only the plan is at a bar matching "latina": header + 1 = 2.
        waitUntil(() -> list.getAdapter().getCount() == 2);
        // Upper-case and unaccented, "NUNEZ" still matches the friend's accented name, so all 22
        // actions return.
        search(menu, "NUNEZ");
        waitUntil(() -> list.getAdapter().getCount() == 23);
        // Clears the filter before the refresh so the counts below are unfiltered.
        search(menu, "");

        // Pull to refresh shows a new action at the top.
        action(zoe, "favorite", sol);
        // Refresh reloads only the first page (header + 20 = 21), with the new favourite on top.
        pullToRefresh(feed.getView().findViewById(R.id.pullToRefresh_friends));
        waitUntil(() -> list.getAdapter().getCount() == 21 && menu.getString(R.string.action_type_favorite_label)
                .equals(text(row(list, 1), R.id.textView_labelFriendPlace)));

        // A user opens his profile, a bar its detail.
        list.performItemClick(row(list, 1), 1, list.getItemIdAtPosition(1));
        assertEquals(zoe, started(ProfileActivity.class).getStringExtra("userId"));
        row(list, 1).findViewById(R.id.textView_friendPlace).performClick();
        assertTrue(started(LocalDetailActivity.class).hasExtra("bar"));
    }

    @Test
    public void friendsListIsSortedFiltersOpensProfilesAndInvitesThroughFacebook() throws Exception {
        JSONObject fb = fbUser("Ana List");
        String me = appUser(fb, "Ana List");
        String carla = appUser(null, "Carla Lista");
        befriend(me, carla);
        // Befriended after Carla yet listed first, so the list is sorted by name; the unrelated
        // user below is left out, giving 2 rows.
        befriend(me, appUser(null, "Bruno Lista"));
        appUser(null, "Nadie Lista");

        MenuActivity menu = login(fb);
        FriendsListFragment friends = tab(menu, FriendsListFragment.class, 1);
        ListView list = (ListView) friends.getView().findViewById(R.id.listView_listContent);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Bruno Lista", text(row(list, 0), R.id.textView_friendName));
        assertEquals("Carla Lista", text(row(list, 1), R.id.textView_friendName));

        // A partial name is enough to match.
        search(menu, "carl");
        waitUntil(() -> list.getAdapter().getCount() == 1);
        // This list has no header row, so the match is at position 0.
        list.performItemClick(row(list, 0), 0, 0);
        assertEquals(carla, started(ProfileActivity.class).getStringExtra("userId"));

        shadowOf(menu).clickMenuItem(R.id.item_inviteFriends);
        InviteFriendsActivity invite = next(InviteFriendsActivity.class);
        StickyListHeadersListView people = (StickyListHeadersListView) invite.findViewById(R.id.listView_userFriends);
        waitUntil(() -> people.getVisibility() == View.VISIBLE);
        // The Facebook invite button lives in the sticky list's header view.
        people.getAdapter().getHeaderView(0, null, people)
                .findViewById(R.id.button_invite_facebook_friends).performClick();
        waitUntil(() -> invite.getString(R.string.invite_success_toast).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(invite.isFinishing());
        // The Graph endpoint records sent invites; one must come from her Facebook id.
        JSONArray sent = http("GET", BASE + "/graph/test/invites", null, false).getJSONArray("data");
        assertTrue(sent.toString().contains("\"from\":\"" + fb.getString("id") + "\""));
    }

    @Test
    public void requestsAreAcceptedIgnoredDeletedAndOpenProfiles() throws Exception {
        JSONObject fb = fbUser("Ana Requests");
        String me = appUser(fb, "Ana Requests");
        String bea = appUser(null, "Bea Request");
        String dani = appUser(null, "Dani Request");
        String carlos = appUser(null, "Carlos Request");
        // Null leaves "accepted" unset (pending); false marks the request ignored. Bea and Dani
        // are therefore pending and Carlos ignored.
        String beaRequest = request(bea, me, null);
        String daniRequest = request(dani, me, null);
        String carlosRequest = request(carlos, me, false);

        MenuActivity menu = login(fb);
        FriendsRequestsFragment requests = tab(menu, FriendsRequestsFragment.class, 2);
        StickyListHeadersListView list = (StickyListHeadersListView) requests.getView().findViewById(R.id.listView_userRequests);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        StickyListHeadersAdapter adapter = list.getAdapter();
        assertEquals("Bea Request", text(adapter.getView(0, null, list), R.id.textView_friendName));
        assertEquals("Dani Request", text(adapter.getView(1, null, list), R.id.textView_friendName));
        assertEquals("Carlos Request", text(adapter.getView(2, null, list), R.id.textView_friendName));
        // Header for position 0 is the pending section and for position 2 the ignored one.
        assertEquals(menu.getString(R.string.requests_pendent), text(adapter.getHeaderView(0, null, list), R.id.textView_headerViewText));
        assertEquals(menu.getString(R.string.requests_ignored), text(adapter.getHeaderView(2, null, list), R.id.textView_headerViewText));

        // Accept: the request goes, both become friends, the requester is told.
        adapter.getView(0, null, list).findViewById(R.id.request_accept).performClick();
        // The row leaves the adapter at once, before the server work finishes.
        assertEquals(2, adapter.getCount());
        // friendsOf() gives the related users as JSON text, so contains() tests whether the id
        // appears in it.
        waitUntil(() -> friendsOf(me).contains(bea) && friendsOf(bea).contains(me));
        waitUntil(() -> rows("classes/FriendRequest", new JSONObject().put("objectId", beaRequest)).length() == 0);
        waitUntil(() -> pushTo(bea, "friendRequestAccepted") != null);

        // Ignore a pending one: it moves to the ignored section; ignore an ignored one: it is deleted.
        adapter.getView(0, null, list).findViewById(R.id.request_ignore).performClick();
        // Dani moved under header id 1, the ignored section, after Carlos, who is now at position
        // 0.
        assertEquals("Dani Request", text(adapter.getView(1, null, list), R.id.textView_friendName));
        assertEquals(1, adapter.getHeaderId(1));
        // The ignored request stays on the server with accepted false.
        waitUntil(() -> rows("classes/FriendRequest", new JSONObject().put("objectId", daniRequest)
                .put("accepted", false)).length() == 1);
        // Position 0 is now Carlos, already ignored, so ignoring again deletes his request.
        adapter.getView(0, null, list).findViewById(R.id.request_ignore).performClick();
        assertEquals(1, adapter.getCount());
        waitUntil(() -> rows("classes/FriendRequest", new JSONObject().put("objectId", carlosRequest)).length() == 0);

        // The remaining row is Dani's; its profile area opens his profile.
        adapter.getView(0, null, list).findViewById(R.id.profile_wrapper).performClick();
        assertEquals(dani, started(ProfileActivity.class).getStringExtra("userId"));
    }

    @Test
    public void invitingSendsRequestsNotificationsAndPushesToAppUsersOnly() throws Exception {
        JSONObject fb = fbUser("Ana Invite");
        JSONObject beaFb = fbUser("Bea Invite");
        JSONObject carlosFb = fbUser("Carlos Invite");
        JSONObject doraFb = fbUser("Dora Invite");
        // Graph friendships with all three.
        for (JSONObject other : new JSONObject[] {beaFb, carlosFb, doraFb}) {
            makeFriends(fb, other);
        }
        String me = appUser(fb, "Ana Invite");
        String bea = appUser(beaFb, "Bea Invite");
        // Carlos is already a friend in the app, so the invite screen leaves him out; Dora has no
        // app account yet is listed, giving 2 rows.
        befriend(me, appUser(carlosFb, "Carlos Invite"));

        // With no friends' actions the feed's empty view offers the invite screen.
        MenuActivity menu = login(fb);
        FriendsActionsFragment feed = tab(menu, FriendsActionsFragment.class, 0);
        View empty = feed.getView().findViewById(R.id.linearLayout_emptyView);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        feed.getView().findViewById(R.id.linearLayout_inviteFriends).performClick();
        InviteFriendsActivity invite = next(InviteFriendsActivity.class);

        // Facebook friends who are not BarKing friends yet; all selected and invited.
        StickyListHeadersListView people = (StickyListHeadersListView) invite.findViewById(R.id.listView_userFriends);
        waitUntil(() -> people.getVisibility() == View.VISIBLE);
        assertEquals(2, people.getAdapter().getCount());
        assertEquals("Bea Invite", text(people.getAdapter().getView(0, null, people), R.id.textView_friendName));
        assertEquals("Dora Invite", text(people.getAdapter().getView(1, null, people), R.id.textView_friendName));
        people.getAdapter().getHeaderView(0, null, people).findViewById(R.id.button_select_all).performClick();
        shadowOf(invite).clickMenuItem(R.id.item_inviteFriends);

        waitUntil(() -> invite.getString(R.string.invite_success_toast).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(invite.isFinishing());
        JSONObject mine = new JSONObject().put("fromUser", pointer("_User", me));
        // Only Bea is an app user to invite, so exactly one FriendRequest comes from her.
        waitUntil(() -> rows("classes/FriendRequest", mine).length() == 1);
        JSONObject sent = rows("classes/FriendRequest", mine).getJSONObject(0);
        assertEquals(bea, sent.getJSONObject("toUser").getString("objectId"));
        assertEquals(beaFb.getString("id"), sent.getString("toUserFacebookId"));
        // Bea also gets a friendRequest Notification row.
        waitUntil(() -> rows("classes/Notification", new JSONObject().put("userId", bea).put("type", "friendRequest")).length() == 1);
        waitUntil(() -> pushTo(bea, "friendRequestAccepted") != null);
    }

    @Test
    public void inviteNeedsASelectionAndSkipsThoseAlreadyRequested() throws Exception {
        JSONObject fb = fbUser("Ana Again");
        JSONObject beaFb = fbUser("Bea Again");
        JSONObject evaFb = fbUser("Eva Again");
        makeFriends(fb, beaFb);
        makeFriends(fb, evaFb);
        String me = appUser(fb, "Ana Again");
        String bea = appUser(beaFb, "Bea Again");
        String eva = appUser(evaFb, "Eva Again");
        // A request to Bea that already exists before the screen opens.
        parse("POST", "classes/FriendRequest", new JSONObject().put("fromUser", pointer("_User", me))
                .put("toUser", pointer("_User", bea)).put("toUserFacebookId", beaFb.getString("id")));

        login(fb);
        InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
        StickyListHeadersListView people = (StickyListHeadersListView) invite.findViewById(R.id.listView_userFriends);
        waitUntil(() -> people.getVisibility() == View.VISIBLE);

        // Select all, then unselect all: nothing is selected.
        people.getAdapter().getHeaderView(0, null, people).findViewById(R.id.button_select_all).performClick();
        // A second tap on select-all clears the selection.
        people.getAdapter().getHeaderView(0, null, people).findViewById(R.id.button_select_all).performClick();
        shadowOf(invite).clickMenuItem(R.id.item_inviteFriends);
        // With nothing selected the screen warns and stays open.
        assertEquals(invite.getString(R.string.select_at_least_one), ShadowToast.getTextOfLatestToast());
        assertFalse(invite.isFinishing());

        // Bea already has a request: only Eva gets one, and the invite succeeds.
        people.getAdapter().getHeaderView(0, null, people).findViewById(R.id.button_select_all).performClick();
        shadowOf(invite).clickMenuItem(R.id.item_inviteFriends);
        waitUntil(() -> invite.isFinishing());
        assertEquals(invite.getString(R.string.invite_success_toast), ShadowToast.getTextOfLatestToast());
        JSONObject mine = new JSONObject().put("fromUser", pointer("_User", me));
        // 2 = the request made before plus the new one to Eva; Bea gets no second request.
        waitUntil(() -> rows("classes/FriendRequest", mine).length() == 2);
        // put() changes the shared query object to add the toUser filter; it is not read
        // afterwards.
        assertEquals(1, rows("classes/FriendRequest", mine.put("toUser", pointer("_User", eva))).length());
    }

    // ---- helpers (ProfileTest uses the package-private ones) ----

    static JSONObject fbUser(String name) throws Exception {
        // A Graph test user; callers read its "id" and "access_token".
        return graphUser(new JSONObject().put("name", name));
    }

    /** A Parse user named name; with a Graph user, his facebookId and the authData he logs in with. */
    static String appUser(JSONObject fb, String name) throws Exception {
        // nanoTime makes each username distinct, so repeated calls never collide.
        JSONObject user = new JSONObject().put("username", "u" + System.nanoTime()).put("password", "pw")
                .put("name", name);
        if (fb != null) {
            // The authData holds the Graph user's id and token, so login(fb) can sign in as this
            // Parse user.
            user.put("facebookId", fb.getString("id")).put("authData", new JSONObject().put("facebook",
                    new JSONObject().put("id", fb.getString("id")).put("access_token", fb.getString("access_token"))));
        }
        return parse("POST", "users", user).getString("objectId");
    }

    static void befriend(String a, String b) throws Exception {
        // The friendsBarking relation is stored on each user, so both directions need their own
        // PUT.
        for (String[] pair : new String[][] {{a, b}, {b, a}}) {
            parse("PUT", "users/" + pair[0], new JSONObject().put("friendsBarking", new JSONObject()
                    .put("__op", "AddRelation").put("objects", new JSONArray().put(pointer("_User", pair[1])))));
        }
    }

    static String barId(String name) throws Exception {
        // Looks up a bar that already exists by name and takes the first match; no match makes
        // getJSONObject(0) throw.
        return rows("classes/Bar", new JSONObject().put("name", name)).getJSONObject(0).getString("objectId");
    }

    private static void action(String user, String type, String bar) throws Exception {
        parse("POST", "classes/Action", new JSONObject().put("type", type).put("user", pointer("_User", user))
                .put("bar", pointer("Bar", bar)));
    }

    /**
     * A null accepted leaves the field unset rather than writing false.
     */
    private static String request(String from, String to, Boolean accepted) throws Exception {
        JSONObject row = new JSONObject().put("fromUser", pointer("_User", from)).put("toUser", pointer("_User", to));
        if (accepted != null) {
            row.put("accepted", accepted);
        }
        return parse("POST", "classes/FriendRequest", row).getString("objectId");
    }

    static String friendsOf(String user) throws Exception {
        // Returned as the JSON text of the related users, which callers search with contains().
        return rows("users", new JSONObject().put("$relatedTo", new JSONObject()
                .put("object", pointer("_User", user)).put("key", "friendsBarking"))).toString();
    }

    /** The recorded push to the user's installations whose data has the key, or null. */
    static JSONObject pushTo(String user, String key) throws Exception {
        // Walks the recorded pushes from the end, so the last matching one recorded wins.
        JSONArray all = http("GET", BASE + "/pushes", null, false).getJSONArray("data");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject push = all.getJSONObject(i);
            // Matches when the user id appears anywhere in the serialized "where" query.
            if (String.valueOf(push.opt("where")).contains(user) && push.getJSONObject("data").has(key)) {
                return push;
            }
        }
        return null;
    }

    /** The Friends screen's tab at the position, once the pager shows it. */
    static <T extends Fragment> T tab(MenuActivity menu, Class<T> type, int position) {
        ViewPager pager = (ViewPager) menu.findViewById(R.id.pager_friends);
        pager.setCurrentItem(position);
        final Fragment[] found = new Fragment[1];
        waitUntil(() -> {
            // The Friends tabs are child fragments of the fragment tagged "MenuActivity"; if
            // several fit, the last one listed is kept.
            for (Fragment f : menu.getSupportFragmentManager().findFragmentByTag("MenuActivity")
                    .getChildFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    private static void search(Activity activity, String text) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The search item may not be in the toolbar menu yet, so this waits for it.
        waitUntil(() -> toolbar.getMenu().findItem(R.id.item_searchFriends) != null);
        SearchView search = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.item_searchFriends));
        search.setQuery(text, false);
    }

    static View row(ListView list, int position) {
        // Asks the adapter for a fresh view, so rows that are not on screen can be read too.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Intent started(Class<? extends Activity> type) {
        // Fails if no intent was started, or if it names another activity.
        Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), it.getComponent().getClassName());
        return it;
    }
}
