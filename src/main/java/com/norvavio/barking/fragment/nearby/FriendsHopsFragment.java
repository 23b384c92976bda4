/*
 * Shows open hops at bars where at least one friend of the current user has an open hop. findData
 * ignores its location and calls justFriendsHops with null, so the first load has no distance
 * limit. Tapping the city header reruns it with that city's Location, which limits bars to within
 * 100 km. The friends list comes from CacheUtil and feeds a nested hop query. The hits go through
 * MoreHopsOnBarTask, and its bar list is handed to success together with the original hops.
 */
package com.norvavio.barking.fragment.nearby;

import android.location.Location;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.norvavio.barking.R;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.parse.ParseHop;
import com.norvavio.barking.tasks.MoreHopsOnBarTask;
import com.norvavio.barking.utils.CacheUtil;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

/**
 * <p>
 * Used to show the friends hops
 * Note that in this class the friend hops will be filtered after getting
 * hops for the bars associated
 * </p>
 */
public class FriendsHopsFragment extends HopsFragment {

    /**
     * <p>
     * Position for the tab
     * </p>
     */
    private static final int POSITION = 2;

    public static FriendsHopsFragment newInstance() {
        return new FriendsHopsFragment();
    }

    @Override
    protected void findData(Location location) {
        // The location is dropped here, and executeQuery is never reached from this class because
        // the base findData is replaced.
        justFriendsHops(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frameLayout_cityCellContainer:
                dismissSearch();
                showLoad();
                mFrameCity.setVisibility(View.GONE);

                // The tag is the Location that cellForBarAdapter in the base class stored for the
                // searched city.
                Location location = (Location) v.getTag();

                // With a non-null location, only bars within 100 km of the city are kept.
                justFriendsHops(location);
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (mSearch != null) {
            mSearch.setQueryHint(Html.fromHtml("<small>" + getString(R.string.search_hops_ph) + "</small>"));
        }
    }

    /**
     * <p>
     * Call methods to find the friend hops
     * </p>
     */
    private void justFriendsHops(final Location location) {
        CacheUtil.getFriends(ParseUser.getCurrentUser(), new FindCallback<ParseUser>() {
            public void done(List<ParseUser> friends, ParseException e) {
                // This checks the activity instead of isAdded, so when the activity is gone or
                // finishing, every branch is skipped, including error().
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (e == null) {
                        // An empty friends list ends here with the empty message and sends no hop
                        // query.
                        if (friends.isEmpty()) {
                            empty(getString(R.string.FILTER_FRIEND_HOPS_EMPTY_MESSAGE));
                        } else {
                            ParseQuery<ParseHop> onlyFriendsQuery = ParseQuery.getQuery(ParseHop.class);
                            onlyFriendsQuery.whereDoesNotExist("endedAt");
                            // This query only supplies bar keys for the main query; its own hops
                            // are never fetched.
                            onlyFriendsQuery.whereContainedIn("user", friends);

                            // Open hops in the bars where friends have open hops,
                            // limited to bars near the location when one is given
                            ParseQuery<ParseHop> query = ParseQuery.getQuery(ParseHop.class);

                            if (location != null) {
                                ParseGeoPoint geoPointLocation = new ParseGeoPoint(
                                        location.getLatitude(),
                                        location.getLongitude());

                                //get bars by position
                                ParseQuery<ParseBar> queryLocation = ParseQuery.getQuery(ParseBar.class);
                                // This uses the same 100 km radius as the base findData.
                                queryLocation.whereWithinKilometers("geoPoint", geoPointLocation, 100.0);

                                query.whereMatchesQuery("bar", queryLocation);
                            }

                            // This keeps hops whose bar equals the bar of any open friend hop, so
                            // other users' open hops at those bars are returned as well.
                            query.whereMatchesKeyInQuery("bar", "bar", onlyFriendsQuery);
                            query.whereDoesNotExist("endedAt");
                            query.include("bar");
                            query.include("user");
                            // Sorting on the bar pointer groups hops of the same bar together
                            // before the task runs.
                            query.orderByAscending("bar");
                            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);

                            query.findInBackground(new FriendHopFindCallback());
                        }
                    } else {
                        e.printStackTrace();
                        error();
                    }
                }
            }
        });
        // The flag is cleared as soon as the friends lookup is queued, before any callback runs,
        // so the base onLocationFound can start another load while this one is pending.
        this.isRunning = false;
    }

    @Override
    public int getPosition() {
        return POSITION;
    }

    /**
     * <p>
     * Find the hops and try to order by bar proximity
     * </p>
     */
    private class FriendHopFindCallback implements FindCallback<ParseHop> {

        public void done(List<ParseHop> hops, ParseException e) {
            // This returns silently when the fragment is detached, so no empty, error or success
            // state is applied.
            if (getActivity() == null || !isAdded() || isRemoving()) {
                return;
            }

            if (e == null) {
                if (hops.isEmpty()) {
                    // Non-empty search text means a search produced nothing, so suggestions are
                    // shown instead of the plain friends message.
                    if (mSearch != null && !mSearch.getQuery().toString().isEmpty()) {
                        emptyAndSuggest();
                    } else {
                        empty(getString(R.string.FILTER_FRIEND_HOPS_EMPTY_MESSAGE));
                    }
                } else {
                    @SuppressWarnings("unchecked")
                    MoreHopsOnBarTask more = new MoreHopsOnBarTask(hops, new OrderCallback(hops));
                    // The task runs asynchronously and reports its bar list to OrderCallback.
                    more.execute();
                }
            } else {
                // Unlike the other failure paths in this package, no stack trace is printed here.
                error();
            }
        }
    }

    /**
     * <p>
     * Order item in recyclerView after order bars by the distance
     * between user and bar
     * </p>
     */
    private class OrderCallback implements MoreHopsOnBarTask.OnProcessCompleteListener {
        /**
         * The original hops are kept so they can be passed to success alongside the bar list from
         * the task.
         */
        private List<ParseHop> mHopsToProcess;

        public OrderCallback(List<ParseHop> hops) {
            this.mHopsToProcess = hops;
        }

        /**
         * <p>
         * Recreate the array of hops in the right order and update
         * recyclerView to that order
         * </p>
         */
        public void onProcessComplete(List<ParseBar> listBars) {
            if (isRemoving() || !isAdded()) {
                return;
            }

            // The fifth argument is true only while the search box holds text, e.g. "pub" gives
            // true and "" gives false.
            success(listBars, mHopsToProcess, null, mUserLastLocation, mSearch != null
                            && !mSearch.getQuery().toString().isEmpty(),
                    false, true);
        }
    }
}
