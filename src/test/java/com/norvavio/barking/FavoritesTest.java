/*
 * Runs one end-to-end pass over the drawer's Favorites screen while seeding and reading the
 * backend through REST helpers. favor() and favorites() write and read the user's favorites
 * relation directly. names() reads which bars the list shows. toggleInDetail() drives a bar's
 * detail screen and hands its result back to the menu, as returning to the menu would. Every bar
 * name carries a per-instance suffix, so the bars this test creates are told apart from any others
 * in the backend.
 */
package com.norvavio.barking;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.norvavio.barking.activity.LocalDetailActivity;
import com.norvavio.barking.activity.MenuActivity;
import com.norvavio.barking.model.parse.ParseBar;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's Favorites screen. */
public class FavoritesTest extends AppTest {

    /**
     * Leading space plus nanoTime: "Alpha" + tag gives "Alpha 123…", unique to this instance and
     * still matched by a search for "alpha".
     */
    private final String tag = " " + System.nanoTime();

    @Test
    public void favoritesListByNameFiltersRefreshesAndDropsABarUnfavoritedInItsDetail() throws Exception {
        // Created and favoured out of alphabetical order, so seeing Alpha before Beta shows the
        // list sorts by name and not by insertion.
        String beta = bar("Beta" + tag), alpha = bar("Alpha" + tag), gamma = bar("Gamma" + tag);
        MenuActivity menu = login(graphUser(new JSONObject().put("name", "Fay Favorites")));
        String me = ParseUser.getCurrentUser().getObjectId();
        // Written server-side before the screen opens, so its first load already includes both.
        favor(me, beta, alpha);

        tapDrawer(menu, R.id.favorites_menu);
        ListView list = (ListView) menu.findViewById(R.id.listView_listContent);
        waitUntil(() -> names(list).equals(Arrays.asList("Alpha" + tag, "Beta" + tag)));
        // The spacer above the rows is no bar.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Drains every intent started since; none may open a bar detail.
        for (Intent i; (i = shadowOf(menu).getNextStartedActivity()) != null; ) {
            assertEquals(false, i.getComponent().getClassName().equals(LocalDetailActivity.class.getName()));
        }

        SearchView search = (SearchView) MenuItemCompat.getActionView(
                ((Toolbar) menu.findViewById(R.id.toolbar)).getMenu().findItem(R.id.item_searchNearby));
        // Lower-case "beta" still matches "Beta …", so the filter ignores case.
        search.setQuery("beta", false);
        waitUntil(() -> names(list).equals(Arrays.asList("Beta" + tag)));
        search.setQuery("", false);
        waitUntil(() -> names(list).size() == 2);

        // Added only on the server; the list does not show it until the refresh below.
        favor(me, gamma);
        pullToRefresh((View) list.getParent());
        waitUntil(() -> names(list).equals(Arrays.asList("Alpha" + tag, "Beta" + tag, "Gamma" + tag)));

        // Row 1 is Beta; one tap turns it off, and the returned result removes it from the list.
        assertEquals(beta, toggleInDetail(menu, list, 1, 1));
        waitUntil(() -> !favorites(me).contains(beta));
        // Asserted without a wait: by now the delivered result has already updated the list.
        assertEquals(Arrays.asList("Alpha" + tag, "Gamma" + tag), names(list));

        // Unfavourited and favourited again, a bar stays.
        assertEquals(alpha, toggleInDetail(menu, list, 0, 2));
        waitUntil(() -> favorites(me).contains(alpha)); // the "favorite" action may save the user too
        // Off then on again leaves isFavorite true, so the row is kept and the order is unchanged.
        assertEquals(Arrays.asList("Alpha" + tag, "Gamma" + tag), names(list));

        // Another bar of a favourite's name is not a favourite.
        LocalDetailActivity twin = Robolectric.buildActivity(LocalDetailActivity.class,
                new Intent().putExtra("barId", bar("Alpha" + tag))).setup().get();
        // A filled people count marks the detail as loaded before its favourite state is read.
        TextView people = (TextView) twin.findViewById(R.id.textView_humanNumber);
        waitUntil(() -> people.getText().length() > 0);
        // The twin shares the name but not the id, so favourites are matched by object id.
        assertEquals(false, ((Checkable) twin.findViewById(R.id.button_favoriteBar)).isChecked());
    }

    /** Opens the detail of row i, taps its favourite button n times and goes back; gives the bar's id. */
    private static String toggleInDetail(MenuActivity menu, ListView list, int i, int n) {
        // List positions count header views, so row i of the bars is header count + i; no child
        // view is passed.
        list.performItemClick(null, list.getHeaderViewsCount() + i, 0);
        LocalDetailActivity detail = next(LocalDetailActivity.class);
        View favorite = detail.findViewById(R.id.button_favoriteBar);
        ShadowActivity shadow = shadowOf(detail);
        for (int k = 1; k <= n; k++) {
            // Starting from a favourite, odd taps turn it off and even taps on; for n = 2, on is
            // false and then true.
            boolean on = k % 2 == 0;
            waitUntil(() -> favorite.getVisibility() == View.VISIBLE);
            favorite.performClick();
            // The default !on means a result without the extra never matches; waiting for the
            // button to show again keeps the next tap from landing while it is hidden.
            waitUntil(() -> shadow.getResultIntent() != null && shadow.getResultIntent().getBooleanExtra("isFavorite", !on) == on
                    && favorite.getVisibility() == View.VISIBLE);
        }
        detail.finish();
        // The detail's result is handed to the menu explicitly, so the list reacts as it would
        // when the detail returns.
        shadowOf(menu).receiveResult(detail.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        // The id comes from the ParseBar the list put into the detail's intent.
        return ((ParseBar) detail.getIntent().getParcelableExtra("bar")).getObjectId();
    }

    private static String bar(String name) throws Exception {
        // Parse REST encoding of a GeoPoint; every bar gets the same coordinates.
        return parse("POST", "classes/Bar", new JSONObject().put("name", name).put("geoPoint", new JSONObject()
                .put("__type", "GeoPoint").put("latitude", 40.4168).put("longitude", -3.7038))).getString("objectId");
    }

    /**
     * All bars are sent in a single AddRelation operation on the user's favorites.
     */
    private static void favor(String user, String... bars) throws Exception {
        JSONArray objects = new JSONArray();
        for (String b : bars) {
            objects.put(pointer("Bar", b));
        }
        parse("PUT", "users/" + user, new JSONObject().put("favorites",
                new JSONObject().put("__op", "AddRelation").put("objects", objects)));
    }

    private static List<String> favorites(String user) throws Exception {
        // $relatedTo returns the Bar rows in the user's favorites relation.
        JSONArray found = rows("classes/Bar", new JSONObject().put("$relatedTo",
                new JSONObject().put("object", pointer("_User", user)).put("key", "favorites")));
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < found.length(); i++) {
            ids.add(found.getJSONObject(i).getString("objectId"));
        }
        return ids;
    }

    /** The names of the bars the list shows, top first. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Missing adapter or hidden list gives an empty list, so waits keep polling instead of
        // failing.
        if (list.getAdapter() == null || list.getVisibility() != View.VISIBLE) {
            return names;
        }
        // Skips header and footer views: with 1 header, no footer and a count of 3, items 1 and 2
        // are read.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            names.add(((ParseBar) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }
}
