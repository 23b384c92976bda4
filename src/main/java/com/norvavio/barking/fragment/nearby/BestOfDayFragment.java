package com.norvavio.barking.fragment.nearby;

import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvavio.barking.R;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.parse.ParseBestPerDay;
import com.norvavio.barking.model.parse.ParseHop;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * <p>
 * Used to show most active bars by day
 * Filtered by day of the week, it is loaded from the table ParseBestPerDay
 * </p>
 */
public class BestOfDayFragment extends BaseNearbyQueryFragment {

    /**
     * <p>
     * Position for the tab
     * </p>
     */
    private static final int POSITION = 3;

    /**
     * <p>
     * Selected location
     * </p>
     */
    private Location selectedLocation;

    /**
     * <p>
     * Selected day of week
     * </p>
     */
    private int currentDayOfWeek;

    /**
     * <p>
     * Container to show the day of the week and back
     * and next actions
     * </p>
     */
    protected LinearLayout mDaysOfWeek;

    /**
     * <p>
     * Image to go back on days
     * </p>
     */
    private ImageView ivDaysOfWeekBack;

    /**
     * <p>
     * Image to advance days
     * </p>
     */
    private ImageView ivDaysOfWeekNext;

    /**
     * <p>
     * Text with label of day of week
     * </p>
     **/
    private TextView tvDayOfWeek;

    public static BestOfDayFragment newInstance() {
        return new BestOfDayFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDaysOfWeek = (LinearLayout) view.findViewById(R.id.linearLayout_dayOfWeek);
        mDaysOfWeek.setVisibility(View.VISIBLE);

        ivDaysOfWeekBack = (ImageView) view.findViewById(R.id.imageView_DaysOfWeekBack);
        ivDaysOfWeekNext = (ImageView) view.findViewById(R.id.imageView_DaysOfWeekNext);
        tvDayOfWeek = (TextView) view.findViewById(R.id.textView_dayOfWeek);
    }

    @Override
    public int getPosition() {
        return POSITION;
    }

    @Override
    protected void onLocationFound(Location location) {
        // Calendar.DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7).
        currentDayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        tvDayOfWeek.setText(getDayOfWeekLabel());

        // The listeners are set here so the day arrows act only once a location exists.
        ivDaysOfWeekBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                backDayOfWeek();
            }
        });

        ivDaysOfWeekNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                nextDayOfWeek();
            }
        });

        // Unlike the base class, there is no isRunning guard, so every location found starts a new
        // query.
        findData(location);
    }

    /**
     * <p>
     * Label for the selected day of week
     * </p>
     */
    private String getDayOfWeekLabel() {
        // The days_of_week array must hold seven labels starting at Sunday. For example, Monday
        // (2) reads index 1.
        return getResources().getStringArray(R.array.days_of_week)[currentDayOfWeek - 1].toLowerCase();
    }

    @Override
    public void onRefreshStarted(View view) {
        // A refresh drops the chosen city and goes back to the user's own location.
        selectedLocation = null;
        super.onRefreshStarted(view);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (mSearch != null) {
            mSearch.setQueryHint(Html.fromHtml("<small>" + getString(R.string.search_hops_ph) + "</small>"));
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (TextUtils.isEmpty(query)) {
            dismissSearch();
        } else {
            searchBar(query, true);
        }
        return true;
    }

    /**
     * <p>
     * Decrease the day of the week and fires the actions to search the data
     * </p>
     */
    private void backDayOfWeek() {
        // Wraps around, so going back from Sunday gives Saturday.
        if (currentDayOfWeek == Calendar.SUNDAY) {
            currentDayOfWeek = Calendar.SATURDAY;
        } else if (currentDayOfWeek > Calendar.SUNDAY) {
            currentDayOfWeek--;
        }

        tvDayOfWeek.setText(getDayOfWeekLabel());

        // Reload the data with the selected location or the last one
        if (selectedLocation != null) {
            showLoad();
            findData(selectedLocation);
        } else if (mUserLastLocation != null) {
            showLoad();
            findData(mUserLastLocation);
        } else {
            error();
        }
    }

    /**
     * <p>
     * Increase the day of the week and fires the actions to search the data
     * </p>
     */
    private void nextDayOfWeek() {
        // Wraps around, so going forward from Saturday gives Sunday.
        if (currentDayOfWeek == Calendar.SATURDAY) {
            currentDayOfWeek = Calendar.SUNDAY;
        } else if (currentDayOfWeek < Calendar.SATURDAY) {
            currentDayOfWeek++;
        }

        tvDayOfWeek.setText(getDayOfWeekLabel());

        // Reload the data with the selected location or the last one
        if (selectedLocation != null) {
            showLoad();
            findData(selectedLocation);
        } else if (mUserLastLocation != null) {
            showLoad();
            findData(mUserLastLocation);
        }
    }

    @Override
    protected void findData(Location location) {
        ParseGeoPoint geoPointLocation = new ParseGeoPoint(
                location.getLatitude(),
                location.getLongitude());

        // Get the most active bars by location and week day
        ParseQuery<ParseBar> queryLocation = ParseQuery.getQuery(ParseBar.class);
        queryLocation.whereWithinKilometers("geoPoint", geoPointLocation, 100.0);

        ParseQuery<ParseBestPerDay> queryBestPerDay = ParseQuery.getQuery(ParseBestPerDay.class);
        queryBestPerDay.include("bar");
        // The stored day is zero-based from Sunday. For example, Monday (Calendar 2) is queried as
        // 1, and Saturday (7) as 6.
        queryBestPerDay.whereEqualTo("dayOfTheWeek", currentDayOfWeek - 1);
        queryBestPerDay.whereMatchesQuery("bar", queryLocation);
        // The 20 bars with the highest total for that day are kept, highest first.
        queryBestPerDay.setLimit(20);
        queryBestPerDay.orderByDescending("total");
        queryBestPerDay.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        queryBestPerDay.findInBackground(new FindCallback<ParseBestPerDay>() {
            public void done(List<ParseBestPerDay> parseBestPerDays, ParseException e) {
                // Cleared before the attach check, so a detached fragment does not leave the flag
                // set.
                isRunning = false;

                if (!isAdded() || isRemoving()) {
                    return;
                }

                if (e == null) {
                    if (parseBestPerDays.size() > 0) {
                        // Collect the bars of the best per day entries
                        final List<ParseBar> bars = new ArrayList<>();
                        for (ParseBestPerDay parseBestPerDay : parseBestPerDays) {
                            // The bars keep the ranking order of the best-per-day entries.
                            bars.add(parseBestPerDay.getBar());
                        }

                        // Get open hops for the bars
                        ParseQuery<ParseHop> query = ParseQuery.getQuery(ParseHop.class);
                        query.include("user");
                        query.include("bar");
                        query.whereDoesNotExist("endedAt");
                        // Open hops are fetched only for the ranked bars. A bar with no open hop
                        // is still passed to success.
                        query.whereContainedIn("bar", bars);
                        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
                        query.findInBackground(new FindCallback<ParseHop>() {
                            public void done(List<ParseHop> parseHops, ParseException e) {
                                // The user may have left the tab while this query ran.
                                if (!isAdded() || isRemoving()) {
                                    return;
                                }
                                if (e == null) {
                                    success(bars, parseHops, null, mUserLastLocation, mSearch != null && !mSearch.getQuery().toString().isEmpty(), false, true);
                                } else {
                                    e.printStackTrace();
                                    error();
                                }
                            }
                        });
                    } else {
                        // No ranking exists for this day and area.
                        empty(getString(R.string.FILTER_BEST_PER_DAY_EMPTY_MESSAGE));
                    }
                } else {
                    e.printStackTrace();
                    error();
                }
            }
        });
    }

    /**
     * findData is overridden and never calls executeQuery, so this is left empty.
     */
    @Override
    protected void executeQuery(ParseQuery<ParseHop> query) {
        // Will not use query to this class
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frameLayout_cityCellContainer:
                dismissSearch();
                showLoad();
                mFrameCity.setVisibility(View.GONE);

                // The city location is kept so later day changes reload around the same city.
                selectedLocation = (Location) v.getTag();

                // Reload the data with the selected location
                if (selectedLocation != null) {
                    findData(selectedLocation);
                }

                break;
            default:
                super.onClick(v);
        }
    }
}
