/*
 * Loads bars near the user's location through Parse cloud functions and hands them to the base
 * fragment's display. When a location fix arrives and no load is running, it reverse-geocodes the
 * fix to get a country code, then calls "getNearby" with the coordinates, the country code and a
 * cap of 40. Submitting a search term instead calls "searchBar" with the keyword and the same
 * country code and coordinates. Both calls report to NearbyBarCallback, which clears the shared
 * isRunning flag, unpacks bars, hops and attribution strings, and passes them to success or to one
 * of the error paths.
 */
package com.norvavio.barking.fragment.nearby;

import android.location.Address;
import android.location.Location;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;

import com.norvavio.barking.R;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.parse.ParseHop;
import com.norvavio.barking.utils.DebugUtil;
import com.norvavio.barking.utils.GeocoderUtil;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NearbyListFragment extends BaseNearbyFragment implements
	GeocoderUtil.OnFindAddress {
    private static final int POSITION = 0;
    /**
     * Set only in onAddress from the geocoded address, and sent with both cloud calls.
     */
    private String mCountryCode;

    private void getNearbyBars(Location userLocation) {
	Map<String, String> params = new HashMap<String, String>(2);
	params.put("countryCode", mCountryCode);
	params.put("latitude", String.valueOf(userLocation.getLatitude()));
	params.put("longitude", String.valueOf(userLocation.getLongitude()));
	// Every value travels as a string because the parameter map is typed Map<String, String>.
	params.put("max", "40");

	// The callback keeps the location this query was built from, so results stay tied to it even
	// if mUserLastLocation changes before the reply.
	ParseCloud.callFunctionInBackground("getNearby", params,
		new NearbyBarCallback(userLocation));
    }

    private void getNearbyBarsWithTerm(Location userLocation, String constraint) {
	Map<String, String> params = new HashMap<String, String>(3);
	params.put("countryCode", mCountryCode);
	params.put("latitude", String.valueOf(userLocation.getLatitude()));
	params.put("longitude", String.valueOf(userLocation.getLongitude()));
	// The keyword takes the place of the "max" parameter, so no cap is sent with a search.
	params.put("keyword", constraint);

	ParseCloud.callFunctionInBackground("searchBar", params,
		new NearbyBarCallback(userLocation));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	super.onCreateOptionsMenu(menu, inflater);
	if (mSearch != null) {
	    // Html.fromHtml renders the small tag, so the hint shows in a smaller font than typed
	    // text.
	    mSearch.setQueryHint(Html.fromHtml("<small>"
		    + getString(R.string.search_nearby_ph) + "</small>"));
	}
    }

    @Override
    public boolean onQueryTextSubmit(String constraint) {
	// An empty submission closes the search instead of querying.
	if (TextUtils.isEmpty(constraint)) {
	    dismissSearch();
	} else if (mUserLastLocation != null) {
	    // A search needs a known location; without one, only the error state is shown.
	    showLoad();
	    getNearbyBarsWithTerm(mUserLastLocation, constraint);
	} else {
	    error();
	}

	return true;
    }

    @Override
    public void onAddress(Address address) {
	// Both the address and a stored location are needed to build the nearby query.
	if (address != null && mUserLastLocation != null) {
	    mCountryCode = address.getCountryCode();
	    getNearbyBars(mUserLastLocation);
	} else {
	    // No load starts, so a later fix may start one.
	    isRunning = false;
	    error();
	}
    }

    @Override
    public int getPosition() {
	return POSITION;
    }

    @Override
    protected void onLocationFound(Location location) {
	// isRunning is set before geocoding and cleared by onAddress on failure or by the callback
	// when the cloud call ends, so fixes that arrive meanwhile start no second load.
	if (!isRunning) {
	    isRunning = true;
	    new GeocoderUtil().getFromLocation(location.getLatitude(),
		    location.getLongitude(), this);
	}
    }

    public static NearbyListFragment newInstance() {
	return new NearbyListFragment();
    }

    private class NearbyBarCallback implements
	    FunctionCallback<HashMap<String, Object>> {

	private Location mLocation;

	public NearbyBarCallback(Location baseLocation) {
	    mLocation = baseLocation;
	}

	@Override
	public void done(HashMap<String, Object> items, ParseException error) {
	    // Cleared before the attachment check, so a later fix can start a new load even when this
	    // reply is dropped.
	    isRunning = false;
	    // A fragment that is leaving or detached gets no UI update.
	    if (isRemoving() || !isAdded())
		return;

	    if (error == null) {
		List<ParseBar> bars = null;
		List<ParseHop> hops = null;
		List<String> references = null;

		// Only three keys are read and any other key is ignored; a missing key leaves its list
		// null, and that null is passed to success.
		for (Map.Entry<String, Object> item : items.entrySet()) {
		    if ("bars".equals(item.getKey())) {
			bars = (List<ParseBar>) item.getValue();
		    } else if ("hops".equals(item.getKey())) {
			hops = (List<ParseHop>) item.getValue();
		    } else if ("html_attributions".equals(item.getKey())) {
			references = (List<String>) item.getValue();
		    }
		}

		items.clear();

		try {
		    // Per-bar "html_attributions" are appended to the response-level list; for example,
		    // one top-level string plus two bars with one each yields three strings, with no
		    // de-duplication.
		    if (bars != null && bars.size() > 0) {
			List<String> referencesFromBar = new ArrayList<String>();

			for (ParseBar bar : bars) {
			    if (bar.get("html_attributions") != null) {
				referencesFromBar.addAll((List<String>) bar
					.get("html_attributions"));

			    }
			}

			if (referencesFromBar.size() > 0) {
			    // The response may have no top-level attributions, so a list is created to hold
			    // the per-bar ones.
			    if (references == null) {
				references = new ArrayList<String>();
			    }

			    references.addAll(referencesFromBar);
			}
		    }

		    success(bars, hops, references, mLocation, true, true, true);
		} catch (Exception ignored) {
		    DebugUtil.log(ignored);
		}

	    } else {
		// A failure whose message contains "400" is routed to the unsupported-country handler; any
		// other failure prints its trace and shows the generic error.
		if (error.getMessage().contains("400")) {
		    onUnsuportedCountryError();
		} else {
		    error.printStackTrace();
		    error();
		}
	    }
	}

    }
}
