/*
 * Tracks the device location and ends the user's current hop once they move too far from its bar.
 * getLocationWithPermissions either asks for permission or registers one shared listener on the
 * network and GPS providers. Each fix passes through isBetterLocation into the static
 * mUserLastLocation, and a fix farther than MAX_DISTANCE_FROM_BAR from the cached hop location
 * starts performHopOut, which stamps the cached hop as ended and saves it. On a successful save,
 * EndHopCallback runs the silent hop-out, and hopEndSuccess clears the cached hop, then shows a
 * one-button dialog whose click, like the no-dialog path, leads to cleanAndRedirect.
 */
package com.norvavio.barking.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.norvavio.barking.R;
import com.norvavio.barking.activity.MenuActivity;
import com.norvavio.barking.core.NorvavioApplication;
import com.norvavio.barking.dialog.ChooseFragmentDialog;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.parse.ParseHop;
import com.norvavio.barking.permissions.Permissions;
import com.norvavio.barking.tasks.HopOutTask;
import com.norvavio.barking.utils.CacheUtil;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Date;

public abstract class BaseFragment extends Fragment implements ChooseFragmentDialog.OnListItemClick {

	/**
	 * Static, so every subclass instance shares one best fix. Null makes isBetterLocation accept
	 * the next fix outright.
	 */
	public static Location mUserLastLocation;
	/**
	 * 120,000 ms, the window isBetterLocation uses to call a fix significantly newer or older.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	private LocationManager locationManager;
	private CustomLocationListener listener;

	public void requestInvalidateMenu() {
		// Both menu methods toggle the flag and then force the host activity to rebuild its menu
		// so the change shows.
		setHasOptionsMenu(false);
		getActivity().supportInvalidateOptionsMenu();
	}

	public void requestMenu() {
		setHasOptionsMenu(true);
		getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void getLocationWithPermissions() {
		boolean permitted = Permissions.checkLocationPermissions(getActivity());

		// Location updates are registered here only when permission is already granted.
		if(!permitted) {
			Permissions.getLocationPermissions(getActivity(), this);
		} else {
			getLocation();
		}
	}

	protected void removeUpdatesWithPermissions() {
		boolean permitted = Permissions.checkLocationPermissions(getActivity());

		if(permitted) {
			// locationManager is assigned only in getLocation, so this expects getLocation to have
			// run first.
			this.locationManager.removeUpdates(listener);
		}
	}

	protected void getLocation() {
		this.locationManager = (LocationManager) getActivity()
				.getSystemService(Context.LOCATION_SERVICE);

		// One listener is kept and reused so that a single removeUpdates call unregisters it from
		// both providers.
		if (this.listener == null) {
			this.listener = new CustomLocationListener();
		}

		if (this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			// Updates arrive at most every 4000 ms with no minimum distance. Each enabled provider
			// is registered, and if neither is enabled no updates arrive.
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 4000, 0, this.listener);
		}

		if (this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 4000, 0, this.listener);
		}
	}

	protected void showAutomaticHopOutDialog(ParseBar bar) {
		// getString and getFragmentManager need an attached fragment, so a detached or removing
		// fragment shows nothing.
		if(!isAdded() || isRemoving()) return;

		ChooseFragmentDialog dialog = ChooseFragmentDialog.newInstance(
				R.array.ok_option,
				getString(R.string.automatic_hopout_question, bar.getName()));
		dialog.setOnOptionClick(this);
		// The dialog cannot be cancelled, so the only way out is the single option, which leads to
		// cleanAndRedirect.
		dialog.setCancelable(false);
		dialog.show(getFragmentManager(), "ChooseFragmentDialog");
	}

	@Override
	public void onOptionClick(ChooseFragmentDialog caller, int option) {
		// The option index is ignored; any tap dismisses the dialog and redirects.
		caller.dismiss();
		cleanAndRedirect();
	}

	private void performHopOut() {
		// Clearing the hop location first means later fixes fail the null check in
		// onLocationChanged, so no second hop-out starts while this save is pending.
		CacheUtil.getInstance(getActivity()).setCurrentHopLocation((Location) null);

		ParseHop hop = CacheUtil.getInstance(getActivity()).getActualHop();
		hop.put("endedAt", new Date());
		hop.put("availableToChat", false);

		hop.saveInBackground(new EndHopCallback());
	}

	public void setRedirectToStart() {
		// Only a MenuActivity host gets the startRedirect result; other hosts are left untouched.
		if (!(getActivity() instanceof MenuActivity))
			return;

		Intent data = new Intent();
		data.putExtra("startRedirect", true);
		getActivity().setResult(Activity.RESULT_OK, data);
	}

	protected void cleanAndRedirect() {
		this.setRedirectToStart();

		// Non-menu hosts close, while MenuActivity stays open and swaps FriendsFragment into its
		// friends container.
		if (!(getActivity() instanceof MenuActivity)) {
			getActivity().finish();
		} else {
			MenuActivity activity = (MenuActivity) getActivity();
			activity.replace(FriendsFragment.newInstance(),
					R.id.friends_fragment);
		}
	}

	protected void hopEndSuccess(boolean showDialog) {
		// The bar is read for the dialog text, and the cached hop is cleared even when the
		// fragment is no longer attached; only the UI step depends on the guard below.
		ParseBar bar = CacheUtil.getInstance(getActivity()).getActualBar();
		CacheUtil.getInstance(getActivity()).setActualHop(null);

		if(!this.isAdded() || this.isRemoving()) return;

		if (showDialog) {
			showAutomaticHopOutDialog(bar);
		} else {
			cleanAndRedirect();
		}
	}

	/**
	 * Returns true when the new fix should replace the current best. For example, a fix 3 minutes
	 * newer wins at once. A fix 1 minute newer from the same provider with accuracy 50 m against
	 * 30 m has a delta of 20, which is less accurate but not beyond 200, so it still wins. The
	 * same fix from another provider loses.
	 */
	protected boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		boolean result = false;

		if (currentBestLocation == null) {
			result = true;
		} else {
			// The difference is in milliseconds, taken from the fixes' own timestamps.
			long timeDelta = location.getTime() - currentBestLocation.getTime();

			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;

			boolean isNewer = timeDelta > 0;

			if (isSignificantlyNewer) {
				// More than two minutes newer than the current location:
				// use the new location
				result = true;
			} else if (isSignificantlyOlder) {
				// More than two minutes older than the current location:
				// keep the current one
				result = false;
			} else {
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
						.getAccuracy());

				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(
						location.getProvider(),
						currentBestLocation.getProvider());

				// Within the two-minute window, a more accurate fix wins even if it is older.
				if (isMoreAccurate) {
					result = true;
				} else if (isNewer && !isLessAccurate) {
					result = true;
				} else if (isNewer && !isSignificantlyLessAccurate
						&& isFromSameProvider) {
					result = true;
				}
			}
		}

		return result;
	}

	private boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same, and one null does not.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	private class EndHopCallback implements SaveCallback {

		@Override
		public void done(ParseException e) {
			if(e == null) {
				// Must run before hopEndSuccess, which clears the actual hop this call reads. On
				// failure the hop stays cached and its bar's location is set again, so the next fix
				// tries the hop-out again.
				HopOutTask engine = new HopOutTask();
				engine.silentlyHopOut(getActivity(), ParseUser.getCurrentUser(), CacheUtil.getInstance(getActivity()).getActualHop());

				hopEndSuccess(true);
			} else {
				e.printStackTrace();
				CacheUtil.getInstance(getActivity()).setCurrentHopLocation(CacheUtil.getInstance(getActivity()).getActualBar().getLocation());
			}
		}

	}

	public class CustomLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location loc) {
			// Fixes are ignored after detachment because the handling below uses getActivity.
			if(!isAdded() || isRemoving()) return;

			boolean isBetterLocation = isBetterLocation(loc, mUserLastLocation);

			if (isBetterLocation) {
				// The fix is stored as the new best before the distance check, whatever that check
				// decides.
				mUserLastLocation = loc;
				ParseBar lastBar = CacheUtil.getInstance(getActivity()).getActualBar();

				Location locationCurrentHop = CacheUtil.getInstance(getActivity()).getCurrentHopLocation();
				// A hop-out needs both a hop location and a cached bar; performHopOut clearing the
				// hop location stops repeats.
				if(locationCurrentHop != null && lastBar != null) {
					float distance = locationCurrentHop.distanceTo(loc);
					// distanceTo returns metres, so the limit is compared in metres.
					if(distance > NorvavioApplication.MAX_DISTANCE_FROM_BAR) {
						performHopOut();
					}
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			
		}

		@Override
		public void onProviderEnabled(String provider) {
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
	}

}
