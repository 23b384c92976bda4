/*
 * Shows open hops at bars within 100 km of a location. The base findData builds the query, and
 * executeQuery here runs it. Results flow from HopsFindCallback through MoreHopsOnBarTask to
 * OrdenationCallback, which calls success with the task's bars and the fetched hops. Submitted
 * searches go to searchBar with the city lookup on. A tap on the city header reloads around that
 * city.
 */
package com.norvavio.barking.fragment.nearby;

import android.location.Location;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.norvavio.barking.R;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.parse.ParseHop;
import com.norvavio.barking.tasks.MoreHopsOnBarTask;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.List;

/**
 * <p>
 * Show hops neareby
 * </p>
 */
public class HopsFragment extends BaseNearbyQueryFragment {
    /* tab position */
    private static final int POSITION = 1;

    public static HopsFragment newInstance() {
        return new HopsFragment();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (TextUtils.isEmpty(query)) {
            dismissSearch();
        } else {
            // Passing true makes searchBar also call searchCity with the keyword, which may show
            // the city header.
            searchBar(query, true);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frameLayout_cityCellContainer:
                dismissSearch();
                showLoad();
                mFrameCity.setVisibility(View.GONE);

                Location location = (Location) v.getTag();
                // The tag was set by cellForBarAdapter to the city's coordinates, so the reload
                // centres the 100 km search there.
                findData(location);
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

    @Override
    public int getPosition() {
        return POSITION;
    }

    @Override
    protected void executeQuery(ParseQuery<ParseHop> query) {
        // The query already carries the open-hop filter, the bar and user includes, and the
        // network-only cache policy from findData.
        query.findInBackground(new HopsFindCallback());
    }

    /**
     * <p>
     * Look for hops
     * </p>
     */
    private class HopsFindCallback implements FindCallback<ParseHop> {
        public void done(List<ParseHop> hops, ParseException e) {
            // This is cleared before the isAdded check, so a detached fragment does not block
            // later loads through onLocationFound.
            isRunning = false;

            if (!isAdded() || isRemoving()) {
                return;
            }

            if (e == null) {
                if (hops.isEmpty()) {
                    // Non-empty search text turns an empty result into emptyAndSuggest instead of
                    // the plain empty message.
                    if (mSearch != null && !mSearch.getQuery().toString().isEmpty()) {
                        emptyAndSuggest();
                    } else {
                        empty(getString(R.string.FILTER_HOPS_EMPTY_MESSAGE));
                    }
                } else {
                    @SuppressWarnings("unchecked")
                    MoreHopsOnBarTask more = new MoreHopsOnBarTask(hops, new OrdenationCallback(hops));
                    // The hops list is passed to both the task and the callback, so the callback
                    // can hand the same hops to success.
                    more.execute();
                }
            } else {
                e.printStackTrace();
                error();
            }
        }
    }

    /**
     * <p>
     * Put hops in order by distance bar in firstView list
     * </p>
     */
    private class OrdenationCallback implements MoreHopsOnBarTask.OnProcessCompleteListener {
        private List<ParseHop> mHopsToProcess;

        public OrdenationCallback(List<ParseHop> hops) {
            this.mHopsToProcess = hops;
        }

        public void onProcessComplete(List<ParseBar> result) {

            if (!isAdded() || isRemoving()) {
                return;
            }

            // The fifth argument is true only while the search box has text, e.g. "bar" gives true
            // and "" gives false.
            success(result, mHopsToProcess, null, mUserLastLocation, mSearch != null
                            && !mSearch.getQuery().toString().isEmpty(),
                    false, true);
        }
    }
}
