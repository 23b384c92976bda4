package com.norvavio.barking.fragment.nearby;

import android.location.Address;
import android.location.Location;
import android.view.View;
import android.widget.Filterable;
import android.widget.TextView;

import com.norvavio.barking.R;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.parse.ParseHop;
import com.norvavio.barking.utils.DebugUtil;
import com.norvavio.barking.utils.GeocoderUtil;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Common implementation of queries and searchs in nearby fragments
 * with hops
 * </p>
 */
public abstract class BaseNearbyQueryFragment extends BaseNearbyFragment {

    @Override
    protected void onLocationFound(Location location) {
        // Location updates can arrive while a query is still pending. The flag keeps only one
        // search in flight, and the query callbacks clear it.
        if (!isRunning) {
            isRunning = true;
            findData(location);
        }
    }

    /**
     * <p>
     * Find the open hops in bars near the location and hand the query
     * to executeQuery.
     * </p>
     *
     * @param location Location to search around
     */
    protected void findData(Location location) {
        ParseGeoPoint geoPointLocation = new ParseGeoPoint(
                location.getLatitude(),
                location.getLongitude());

        //get bars by position
        ParseQuery<ParseBar> queryLocation = ParseQuery.getQuery(ParseBar.class);
        // Only bars within 100 km of the location are used.
        queryLocation.whereWithinKilometers("geoPoint", geoPointLocation, 100.0);

        //get hops with bars in location and ended at does not exists
        ParseQuery<ParseHop> query = ParseQuery.getQuery(ParseHop.class);
        // A hop with no endedAt is still open, so only current hops are returned.
        query.whereDoesNotExist("endedAt");
        // Including bar and user makes both arrive with each hop, so the list needs no extra fetch
        // per row.
        query.include("bar");
        query.include("user");
        // The bar subquery limits hops to those whose bar is inside the radius.
        query.whereMatchesQuery("bar", queryLocation);
        // NETWORK_ONLY never answers from the local cache, so results are always current.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);

        // Subclasses decide how to run the query and handle its results.
        executeQuery(query);

    }

    /**
     * <p>
     * Where you put the queries to get hops and set sort or filter arguments
     * to your query
     * </p>
     *
     * @param query Query to find hops
     */
    protected abstract void executeQuery(ParseQuery<ParseHop> query);

    /**
     * <p>
     * Search a bar with keyword near the user. If requested, also ask the
     * server for a city matching the keyword and add a header for it
     * </p>
     *
     * @param keyword          Keyword to search
     * @param isSearchToBarAdp True to also search a city with the keyword
     */
    protected void searchBar(final String keyword, final boolean isSearchToBarAdp) {

        showLoad();

        // Old rows are cleared first so they are not mixed with the search results.
        if (super.getBarAdapter() != null) {
            super.getBarAdapter().clearData();
        }

        // The server search needs the user's coordinates and country code. Without a known
        // location, an error is shown instead.
        if (super.mUserLastLocation != null) {
            GeocoderUtil geo = new GeocoderUtil();
            geo.getFromLocation(mUserLastLocation.getLatitude(), mUserLastLocation.getLongitude(), new GeocoderUtil.OnFindAddress() {
                @Override
                public void onAddress(Address address) {

                    Map<String, String> param = new HashMap<>(1);
                    param.put("keyword", keyword);
                    param.put("latitude", java.lang.Double.valueOf(mUserLastLocation.getLatitude()).toString());
                    param.put("longitude", java.lang.Double.valueOf(mUserLastLocation.getLongitude()).toString());
                    param.put("countryCode", address.getCountryCode());

                    // A null city keyword tells the callback to skip the city lookup.
                    ParseCloud.callFunctionInBackground(
                            "searchBar", param, new SearchBarsCallback(
                                    isSearchToBarAdp ? keyword : null));
                }
            });
        } else {
            error();
        }
    }

    /**
     * <p>
     * Private class to search with call back with bars and header for city
     * </p>
     */
    private class SearchBarsCallback implements FunctionCallback<HashMap> {
        private String mSearchCity;

        public SearchBarsCallback(String searchCity) {
            this.mSearchCity = searchCity;
        }

        @Override
        public void done(HashMap response, ParseException e) {

            // The reply can arrive after the fragment was detached. Touching the UI then is
            // skipped.
            if (!isAdded() || isRemoving()) {
                return;
            }

            if (e == null) {
                List<ParseBar> bars = null;
                List<ParseHop> hops = null;

                // Only the "bars" and "hops" keys are read. A missing key leaves its list null.
                if (!response.isEmpty()) {
                    for (Object o : response.keySet()) {
                        if (o.equals("bars")) {
                            bars = (List<ParseBar>) response.get(o);
                        } else if (o.equals("hops")) {
                            hops = (List<ParseHop>) response.get(o);
                        }
                    }
                }

                boolean success = false;

                // The search counts as a success only with at least one bar. Hops may still be
                // null.
                if (bars != null && bars.size() > 0) {
                    success = true;
                }

                if (success) {
                    // if success set bar to adp and dismiss load
                    success(bars, hops, mUserLastLocation, true);
                } else {
                    // if unsuccess and search city is null then show nothing found
                    if (mSearchCity == null) {
                        // When a city lookup follows, the empty state is left to
                        // SearchCityCallback, which also knows whether a city was found.
                        emptyAndSuggest();
                    }
                }

                // if has a city to search, search city and set AT header
                if (mSearchCity != null) {

                    Map<String, String> param = new HashMap<>(1);
                    param.put("keyword", mSearchCity.trim());

                    // Passes whether bars were shown, so an empty city result does not hide them.
                    ParseCloud.callFunctionInBackground("searchCity", param, new SearchCityCallback(success));
                }

            } else {
                // A server error whose message contains "400" is shown as an unsupported country.
                // Any other error is shown as a general error.
                if (e.getMessage().contains("400")) {
                    onUnsuportedCountryError();
                } else {
                    e.printStackTrace();
                    error();
                }
            }
        }

    }

    /**
     * <p>
     * Call back for the city search, if a city is found show the city
     * header, else show the empty message when there are no bars either.
     * </p>
     */
    private class SearchCityCallback implements FunctionCallback<List<HashMap<String, Object>>> {
        private boolean mHasBars;

        public SearchCityCallback(boolean hasBars) {
            this.mHasBars = hasBars;
        }

        @Override
        public void done(List<HashMap<String, Object>> response,
                         ParseException e) {

            if (!isAdded() || isRemoving()) {
                return;
            }

            if (e == null) {
                if (!response.isEmpty()) {
                    // Only the first match is used. The values must be a Double and a String, or
                    // the casts throw.
                    Double latitude = (Double) response.get(0).get("latitude");
                    Double longitude = (Double) response.get(0).get("longitude");
                    String cityName = (String) response.get(0).get("name");

                    cellForBarAdapter(latitude, longitude, cityName);

                    endLoad();
                } else if (!mHasBars) {
                    emptyAndSuggest();
                } else {
                    endLoad();
                }
            } else {
                e.printStackTrace();
                error();
            }
        }
    }


    /**
     * <p>
     * Show city header in recyclerView, return true if is ok or false if fail
     * </p>
     */
    private boolean cellForBarAdapter(Double latitude, Double longitude, String cityName) {
        boolean success = true;

        // Any failure while building the header is logged and reported as false instead of
        // crashing the callback.
        try {
            Location location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);

            TextView tvCityName = (TextView) mHeaderView.findViewById(R.id.textView_cityCell);
            tvCityName.setText(cityName);
            // The city location is stored as the tag. Subclass onClick handlers read it back to
            // load data around that city.
            mHeaderView.setTag(location);

            if (mFrameCity != null) {
                mFrameCity.setVisibility(View.VISIBLE);
            }

            mHeaderView.setOnClickListener(this);

            // When there is no adapter, or it holds two items or fewer, an empty result centred on
            // the city is pushed so the header is shown.
            if (mContent.getAdapter() == null || mContent.getAdapter().getCount() <= 2) {
                success(new ArrayList<ParseBar>(), new ArrayList<ParseHop>(), location, true);
            }

        } catch (Exception e) {
            success = false;
            DebugUtil.log(e);
        }

        return success;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Returns true only when the list adapter can filter. Otherwise false leaves the text
        // change to the SearchView's default handling.
        if (mContent != null
                && mContent.getAdapter() != null
                && mContent.getAdapter() instanceof Filterable) {

            if (((Filterable) mContent.getAdapter()).getFilter() != null) {
                ((Filterable) mContent.getAdapter()).getFilter().filter(query);
            }

            return true;
        }

        return false;
    }
}
