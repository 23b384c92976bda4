/*
 * Finds the user's location, loads the current user's favorite bars once, and then passes the
 * location to a subclass through onLocationFound, which builds the list with success or picks
 * another screen state. Control runs from onResume to checkLocation, which either replays the
 * stored mUserLastLocation through onLocationChanged or calls findLocation. findLocation checks
 * permission, connects a Google API client and, once it is connected, subscribes to fused location
 * updates with a ten-second timeout posted on mHandler. The first fix cancels that timeout, stops
 * the updates and goes on to the favorites query or straight to onLocationFound. The screen is in
 * one of four views, namely progress bar, pull-to-refresh list, error view and empty-search view,
 * and each state method sets all of their visibilities together.
 */
package com.norvavio.barking.fragment.nearby;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvavio.barking.R;
import com.norvavio.barking.activity.LocalDetailActivity;
import com.norvavio.barking.activity.MenuActivity;
import com.norvavio.barking.activity.WebViewTranslucentActivity;
import com.norvavio.barking.adapter.BarAdapter;
import com.norvavio.barking.fragment.BaseFragment;
import com.norvavio.barking.fragment.PlayServicesErrorFragment;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.parse.ParseHop;
import com.norvavio.barking.model.user.UserParcel;
import com.norvavio.barking.permissions.Permissions;
import com.norvavio.barking.utils.DebugUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * The fragment is its own listener for refresh, search, list taps, location, client callbacks and
 * clicks, and it is the Runnable that mHandler posts as the location timeout. Subclasses supply
 * getPosition and onLocationFound.
 */
abstract public class BaseNearbyFragment extends BaseFragment implements OnRefreshListener, SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, Runnable, View.OnClickListener {
	
	/**
	 * listenTimeOutConnection multiplies this by 1000, so the timeout is 10000 ms.
	 */
	private static final long SECONDS_TIMEOUT = 10;
	/**
	 * Request code for the location settings screen; onActivityResult acts only on this code.
	 */
	private static final int START_LOCATION_INTENT = 895;

	protected LinearLayout mErrorView;
	protected Button mReloadButton;
	protected ListView mContent;
	protected ProgressBar mProgress;
	protected PullToRefreshLayout mPullToRefresh;
	protected SearchView mSearch;
	/**
	 * Object ids of the user's favorite bars. It is null until the first favorites query succeeds,
	 * which makes onLocationChanged run that query, and success treats null as an error.
	 */
	protected HashSet<String> mFavoriteBars;
	protected LinearLayout mEmptySearch;
	protected TextView mEmptyText;
	
	protected boolean isRunning = false;
	private MenuItem mSearchItem;
	protected View mFooterView;
	protected View mHeaderView;
	protected LinearLayout mFooterReferences;
	protected TextView mReferencesButton;
	protected RelativeLayout mContainerInterest;
	protected View mInterestBackground;
	protected View mReferencesDivisor;
	protected FrameLayout mFrameCity;
	
	private GoogleApiClient mLocationClient;
	/**
	 * Set only in onConnected when a location provider is on, so findLocation keeps taking the
	 * connect path until then.
	 */
	private LocationRequest mRequestLocation;
	/**
	 * Created with the fragment, so it posts to the looper of the thread that builds it. It holds
	 * the single pending timeout.
	 */
	private Handler mHandler = new Handler();
	
	@Override
		public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu is never called and the search item
		// never appears.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		view = inflater.inflate(R.layout.fragment_nearby_list, container, false);
		if (view != null) {
			mProgress = (ProgressBar) view.findViewById(R.id.progressBar_loader);
			mContent = (ListView) view.findViewById(R.id.listView_nearbyPlaces);
			mPullToRefresh = (PullToRefreshLayout) view.findViewById(R.id.pulltoRefreshLayout_nearbyPlaces);
			mErrorView = (LinearLayout) view.findViewById(R.id.linearLayout_errorView);
			mReloadButton = (Button) view.findViewById(R.id.button_emptyState);
			mEmptyText = (TextView) view.findViewById(R.id.textView_emptyStateText);
			mEmptySearch = (LinearLayout) view.findViewById(R.id.linearLayout_emptySearchView);
			// The empty-search view and the footer both have a button with this id, and onClick
			// sends both to onSuggestPlace.
			mEmptySearch.findViewById(R.id.button_suggestionPlace).setOnClickListener(this);
			// Footer and header are inflated once per view and reused; success adds or removes the
			// footer as needed.
			mFooterView = View.inflate(getActivity(), R.layout.footer_nearby, null);
			mHeaderView = View.inflate(getActivity(), R.layout.header_bar_by_hops_search, null);
			mFooterReferences = (LinearLayout) mFooterView.findViewById(R.id.references_wrapper);
			mReferencesDivisor = mFooterView.findViewById(R.id.references_divisor);
			mReferencesButton = (TextView) mFooterView.findViewById(R.id.btn_references);
			mFrameCity = (FrameLayout) mHeaderView.findViewById(R.id.frameLayout_city);
			
			mFooterView.findViewById(R.id.button_suggestionPlace).setOnClickListener(this);
			mReferencesButton.setOnClickListener(this);
			
			// Adding the header makes the list wrap its adapter in a HeaderViewListAdapter, so
			// getBarAdapter unwraps it and onItemClick shifts positions by one.
			mContent.addHeaderView(mHeaderView);
		}
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setUpActions();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Every resume checks location again; with a stored location the list is rebuilt from it
		// without a new fix.
		checkLocation();
	}

	/**
	 * Replays the stored fix if there is one; only findLocation, reached directly or through
	 * reload, asks for a new one.
	 */
	public void checkLocation() {
		if (isAdded() && !isRemoving()) {
			if (mUserLastLocation != null) {
				onLocationChanged(mUserLastLocation);
			} else {
				findLocation();
			}
		}
	}
	
	@Override
	public void onRefreshStarted(View view) {
		if (isAdded() && !isRemoving()) {
			// Drops every cached Parse query result so the refreshed data cannot come back from
			// the cache.
			ParseQuery.clearAllCachedResults();
			dismissSearch();
			reload();
		}
	}
	
	@Override
	public void onStop() {
		// Cancels the pending timeout so run cannot show an error after stop. Updates are removed
		// before disconnecting because removal needs a connected client.
		mHandler.removeCallbacks(this);
		removeLocationUpdates();
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}
		super.onStop();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		// The list has one header, so list position 1 is adapter index 0. A tap on the header
		// becomes -1, and one on the footer becomes the bar count; both are ignored.
		if (mContent.getHeaderViewsCount() > 0) {
			position--;
		}
		// With 5 bars, a footer tap arrives as 6, becomes 5 and fails this bound.
		if (position >= 0 && position < getBarAdapter().getCount()) {
			BarAdapter bAdapter = getBarAdapter();
			ParseBar bar = bAdapter.getItem(position);
			Intent intent = new Intent(getActivity(), LocalDetailActivity.class);
			intent.putExtra("bar", bar);
			intent.putParcelableArrayListExtra("hops", bAdapter.getHopsOnBar(bar));
			intent.putExtra("user", new UserParcel(bAdapter.getUser()));
			intent.putExtra("isFavorite", bAdapter.getItemIsFavorite(position));
			startActivity(intent);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Sends an empty query to onQueryTextSubmit on each menu preparation. Here that returns
		// false and does nothing, so any effect comes from a subclass override.
		onQueryTextSubmit("");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.nearby_search, menu);
		mSearchItem = menu.findItem(R.id.item_searchNearby);
		// The menu item is kept for dismissSearch, which collapses it.
		mSearch = (SearchView) MenuItemCompat.getActionView(mSearchItem);

		mSearch.setOnQueryTextListener(this);
	}
	
	@Override
	public boolean onQueryTextChange(String constraint) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.item_searchNearby:
			// Consumed here so the search item never reaches the superclass handler.
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	// Called when the location request times out.
	@Override
	public void run() {
		error();
	}
	
	public abstract int getPosition();
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		switch (requestCode) {
			case Permissions.PERMISSION_REQUEST_LOCATION: {
				// On a grant, the settings-rationale flag is cleared and location is fetched
				// again.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Permissions.setEnablePermissionsSettingsRational(false);
					getLocation();
					checkLocation();
				} else {
					// On a denial, the denial is recorded. If the system still allows an
					// explanation, a dialog asks again. Otherwise the error state is shown, and
					// the settings dialog either opens now or is enabled through the flag.
					Permissions.setLocationPermissionsDenied(true);
					boolean show = Permissions.shouldShowLocationPermissionsRational(getActivity());
					if (show) {
						Permissions.showLocationPermissionsRational(getActivity(), new PermissionsRationalListener());
					} else {
						locationPermissionsError();
						if (Permissions.shouldShowLocationPermissionsSettingRational()) {
							Permissions.showLocationPermissionsSettingsRational(getActivity());
						} else {
							Permissions.setEnablePermissionsSettingsRational(true);
						}
					}
				}
				break;
			}
		}
	}
	
	/**
	 * A positive answer clears the denial and requests permission again. Any other button records
	 * the denial and shows the permission error.
	 */
	private class PermissionsRationalListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			if (which == DialogInterface.BUTTON_POSITIVE) {
				Permissions.setLocationPermissionsDenied(false);
				getLocationWithPermissions();
			} else {
				Permissions.setLocationPermissionsDenied(true);
				BaseNearbyFragment.this.locationPermissionsError();
			}
		}
		
	}
	
	@Override
	public void onConnectionSuspended(int cause) {
		// A suspended or failed connection both lead to error, whose reload button runs
		// findLocation again.
		error();
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		error();
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		// Any exception is logged by class name only and leaves the view as it was.
		try {
			if (isLocationServiceEnabled()) {
				// The request is created only after a connection has found a provider on.
				// checkLocation then reaches findLocation with a connected client and subscribes.
				mRequestLocation = LocationRequest.create();
				checkLocation();
			} else {
				locationServiceError();
			}
		} catch (Exception ignored) {
			DebugUtil.log("Service thrown exception = " + ignored.getClass().getName());
		}
	}
	
	@Override
	final public void onLocationChanged(Location newLocation) {
		// Permission is checked again even for a replayed location.
		if (!Permissions.checkLocationPermissions(getActivity())) {
			showLocationPermissionsOff();
		} else {
			showLoad();
	
			// A fix has arrived, so the pending timeout is cancelled.
			mHandler.removeCallbacks(this);
			
			mUserLastLocation = newLocation;
			// Only one fix is taken. After this, a new location needs another findLocation call.
			removeLocationUpdates();
			// Favorites are fetched only once per fragment. Their callback calls onLocationFound
			// with mUserLastLocation.
			if (mFavoriteBars == null) {
				findFavorites();
			} else {
				onLocationFound(newLocation);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The settings screen's result code is ignored and only provider state counts. If a
		// provider is now on, the client reconnects and onConnected creates the request. If not,
		// the view stays as it was.
		if (requestCode == START_LOCATION_INTENT) {
			if (isLocationServiceEnabled()) {
				showLoad();
				mLocationClient.connect();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Shared id of the empty-search button and the footer button.
		case R.id.button_suggestionPlace:
			onSuggestPlace();
			break;
		case R.id.btn_references:
			onOpenReferences(v);
			break;
		default: break;
		}
	}
	
	private void onOpenReferences(View v) {
		if (v.getTag() != null) {
			// The tag is set by the seven-argument success. It is copied into an ArrayList so it
			// can go into the intent.
			ArrayList<String> references = new ArrayList<String>((List<String>) v.getTag());
			if (references.size() > 0) {
				Intent intent = new Intent(getActivity(), WebViewTranslucentActivity.class);
				intent.putExtra("URL", references);
				startActivity(intent);
			}
		}
	}
	
	private void onSuggestPlace() {
		// Without a stored location the tap does nothing. The body text gets "lat, lng", for
		// example "52.5, 13.4".
		if (mUserLastLocation != null) {
			String locationString = mUserLastLocation.getLatitude() + ", " + mUserLastLocation.getLongitude();
			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			// This MIME type limits the chooser to email apps.
			intent.setType("message/rfc822");
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "suggestions@mail.example" });
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.new_bar_suggestion));
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.bar_suggestion_text, locationString));
			startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
		}
	}
	
	/**
	 * Shows the error view without a reload button, since retrying cannot help.
	 */
	protected void onUnsuportedCountryError() {
		if (isAdded() && !isRemoving()) {
			mEmptyText.setText(R.string.unsupported_country);
			mEmptySearch.setVisibility(View.GONE);
			mProgress.setVisibility(View.GONE);
			mPullToRefresh.setVisibility(View.GONE);
			mErrorView.setVisibility(View.VISIBLE);
			mReloadButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The subclass loads data for the fix and ends with success, empty, emptyAndSuggest,
	 * onUnsuportedCountryError or error.
	 */
	protected abstract void onLocationFound(Location location);
	
	private void findFavorites() {
		// Queries the "favorites" relation of the logged-in user.
		ParseRelation<ParseBar> favoriteRelation = ParseUser.getCurrentUser().getRelation("favorites");
		ParseQuery<ParseBar> bars = favoriteRelation.getQuery();
		// Falls back to cached results when the network request fails.
		bars.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
		List<String> keys = Collections.emptyList();
		// An empty key list returns the bars without their fields; only the object ids are used.
		bars.selectKeys(keys);
		bars.findInBackground(new FavoriteFindCallback());
	}

	private class FavoriteFindCallback implements FindCallback<ParseBar> {

		@Override
		public void done(List<ParseBar> favorites, ParseException error) {
			// The callback may arrive after the fragment is detached, when its views must not
			// change.
			if (isAdded() && !isRemoving()) {
				if (error == null) {
					mFavoriteBars = new HashSet<String>(favorites.size());
					for (ParseBar favorite : favorites) {
						mFavoriteBars.add(favorite.getObjectId());
					}
					// With no stored location the list cannot be built, so the error state is
					// shown.
					if (mUserLastLocation != null) {
						onLocationFound(mUserLastLocation);
					} else {
						error();
					}
				} else {
					DebugUtil.log(error);
					error();
				}
			}
		}

	}
	
	private boolean isLocationServiceEnabled() {
		LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// Location counts as on if either the network or the GPS provider is enabled.
		return (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
	}
	
	private void tryConnectGServices() {
		// Without usable Play Services, the host, which must be a MenuActivity for the cast, swaps
		// in an error fragment.
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		if (result == ConnectionResult.SUCCESS) {
			// A client built earlier is replaced, so it stops first.
			if (mLocationClient != null) mLocationClient.disconnect();
			mLocationClient = new GoogleApiClient.Builder(getActivity())
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API).build();
			// Connecting is asynchronous; onConnected or onConnectionFailed follows.
			mLocationClient.connect();
		} else {
			MenuActivity activity = (MenuActivity) getActivity();
			activity.replace(new PlayServicesErrorFragment());
		}
	}
	
	protected void setupActionBarDecorator() {

		try {
			if (isAdded() && !isRemoving()) {
				if (mPullToRefresh != null) {
					// Every child of the layout can start the pull. A failure here is only
					// printed, leaving pull-to-refresh unset.
					ActionBarPullToRefresh.from(getActivity())
					.allChildrenArePullable().listener(this).setup(mPullToRefresh);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void dismissSearch() {
		if (mSearch != null) {
			// Clears the text without submitting it, then collapses the action view.
			mSearch.setQuery("", false);
			MenuItemCompat.collapseActionView(mSearchItem);
		}
	}
	
	protected void setUpActions() {
		if (isAdded() && !isRemoving()) {
			setupActionBarDecorator();
			// The reload button starts bound to reload; the service and permission states rebind
			// it, and error binds it back.
			mReloadButton.setOnClickListener(mReloadListener);
			mContent.setOnItemClickListener(this);
		}
	}

	protected void showLoad() {
		
		if (isAdded() && !isRemoving()) {
			try {
				if (mFrameCity != null) {
					// The city frame is hidden while loading; endLoad does not restore it.
					mFrameCity.setVisibility(View.GONE);
				}
				mErrorView.setVisibility(View.GONE);
				mPullToRefresh.setVisibility(View.GONE);
				mProgress.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}

	protected void endLoad() {
		if (isAdded() && !isRemoving()) {
			mEmptySearch.setVisibility(View.GONE);
			mErrorView.setVisibility(View.GONE);
			mProgress.setVisibility(View.GONE);
			mPullToRefresh.setVisibility(View.VISIBLE);
			// Stops the pull-to-refresh indicator if the load came from a pull.
			mPullToRefresh.setRefreshComplete();
		}
	}
	
	protected void error() {
		if (isAdded() && !isRemoving()) {
			mEmptyText.setText(R.string.nearby_error_text);
			mReloadButton.setText(R.string.nearby_error_reload);
			mEmptySearch.setVisibility(View.GONE);
			mProgress.setVisibility(View.GONE);
			mPullToRefresh.setVisibility(View.GONE);
			mErrorView.setVisibility(View.VISIBLE);
			mReloadButton.setVisibility(View.VISIBLE);
			// Rebinds reload because the service and permission states replace this listener.
			mReloadButton.setOnClickListener(mReloadListener);
		}
	}
	
	/**
	 * Always asks for a new fix through findLocation, unlike checkLocation.
	 */
	protected View.OnClickListener mReloadListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			reload();
		}
	};
	
	/**
	 * On a first call the client is null, so tryConnectGServices connects. onConnected creates the
	 * request and, with no stored fix, comes back here, where it subscribes and starts the
	 * timeout.
	 */
	public void findLocation() {
		if (!Permissions.checkLocationPermissions(getActivity())) {
			showLocationPermissionsOff();
		} else {
			showLoad();
			getLocation(); // BaseFragment's listener, which ends a hop left behind
			if (mLocationClient != null && mRequestLocation != null) {
				if (mLocationClient.isConnected()) {
					LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mRequestLocation, this);
					listenTimeOutConnection();
				} else if (!mLocationClient.isConnecting()) {
					mLocationClient.connect();
				}
			} else {
				tryConnectGServices();
			}
		}
	}
	
	private void listenTimeOutConnection() {
		mHandler.removeCallbacks(this);
		// Removing first keeps at most one timeout pending: 10 × 1000 = 10000 ms after the last
		// request.
		mHandler.postDelayed(this, SECONDS_TIMEOUT * 1000);
	}
	
	private void removeLocationUpdates() {
		if (mLocationClient != null && mLocationClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
		}
	}
	
	protected BarAdapter getBarAdapter() {
		// Header and footer make the list wrap its adapter, so the wrapped one is returned. Either
		// way it must be a BarAdapter.
		return (mContent.getAdapter() instanceof HeaderViewListAdapter) ? (BarAdapter) ((HeaderViewListAdapter) mContent.getAdapter()).getWrappedAdapter() : (BarAdapter) mContent.getAdapter();
	}

	private void showLocationServiceOff() {
		if (isAdded() && !isRemoving()) {
			mErrorView.setVisibility(View.VISIBLE);
			mEmptySearch.setVisibility(View.GONE);
			mPullToRefresh.setVisibility(View.GONE);
			mProgress.setVisibility(View.GONE);
			mEmptyText.setText(R.string.service_offline);
			// An empty or unsupported-country state before may have hidden the button.
			mReloadButton.setVisibility(View.VISIBLE);
			mReloadButton.setText(R.string.activate_service);
			// The button now opens location settings instead of reloading.
			mReloadButton.setOnClickListener(mStartLocationClickListener);
		}
	}
	
	private void showLocationPermissionsOff() {
		if (isAdded() && !isRemoving()) {
			mErrorView.setVisibility(View.VISIBLE);
			mEmptySearch.setVisibility(View.GONE);
			mPullToRefresh.setVisibility(View.GONE);
			mProgress.setVisibility(View.GONE);
			mEmptyText.setText(R.string.permissions_offline);
			// An empty or unsupported-country state before may have hidden the button.
			mReloadButton.setVisibility(View.VISIBLE);
			mReloadButton.setText(R.string.activate_service);
			// The button now clears the recorded denial and asks for permission again.
			mReloadButton.setOnClickListener(mStartPermissionsClickListener);
		}
	}
	
	private View.OnClickListener mStartLocationClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			// The result comes back through onActivityResult with START_LOCATION_INTENT.
			startActivityForResult(intent, START_LOCATION_INTENT);
		}
		
	};
	
	private View.OnClickListener mStartPermissionsClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Permissions.setLocationPermissionsDenied(false);
			getLocationWithPermissions();
		}
		
	};
	
	private void locationServiceError() {
		// Stops any fix still arriving before the error view is shown.
		removeLocationUpdates();
		showLocationServiceOff();
	}
	
	public void locationPermissionsError() {
		removeLocationUpdates();
		showLocationPermissionsOff();
	}
	
	protected void reload() {
		findLocation();
	}
	
	/**
	 * Shows the message in the error view with the reload button hidden.
	 */
	protected void empty(String text) {
		mEmptyText.setText(text);
		mErrorView.setVisibility(View.VISIBLE);
		mPullToRefresh.setVisibility(View.GONE);
		mEmptySearch.setVisibility(View.GONE);
		mProgress.setVisibility(View.GONE);
		mReloadButton.setVisibility(View.GONE);
	}
	
	/**
	 * Shows the empty-search view, whose button lets the user suggest a place.
	 */
	protected void emptyAndSuggest() {
		mEmptySearch.setVisibility(View.VISIBLE);
		mPullToRefresh.setVisibility(View.GONE);
		mProgress.setVisibility(View.GONE);
		mErrorView.setVisibility(View.GONE);
		mReloadButton.setVisibility(View.GONE);
	}
	
	protected void success(List<ParseBar> items, List<ParseHop> hops, Location location, boolean addFooter) {
		// A null argument, or favorites never loaded, leads to the error state instead of a list.
		if (mFavoriteBars == null || items == null || hops == null || location == null) {
			error();
		} else {
			if (addFooter) {
				// The count check keeps the footer from being added twice across reloads.
				if (mContent.getFooterViewsCount() <= 0) {
					mContent.addFooterView(mFooterView);
				}
			} else {
				if (mContent.getFooterViewsCount() > 0) {
					mContent.removeFooterView(mFooterView);
				}
			}
			// A new adapter is built on every call, with the fix's coordinates and the current
			// favorites.
			BarAdapter adapter = new BarAdapter(getActivity(), items, hops, mFavoriteBars, ParseUser.getCurrentUser(), location.getLatitude(), location.getLongitude());
			mContent.setAdapter(adapter);
			endLoad();
		}
	}
	
	/**
	 * Same as the shorter form, and it also sets the footer's references button and the adapter's
	 * distance and friends flags.
	 */
	protected void success(List<ParseBar> items, List<ParseHop> hops, List<String> references, Location location, boolean addFooter, boolean showDistance, boolean showFriends) {
		if (mFavoriteBars == null || items == null || hops == null || location == null) {
			error();
		} else {
			if (addFooter) {
				if (mContent.getFooterViewsCount() <= 0) {
					mContent.addFooterView(mFooterView);
				}
				boolean showReferences = false;
				// Null or empty references hide the divisor and button. The tag is set only when
				// they show, and onOpenReferences reads it on click.
				if (references != null && references.size() > 0) {
					showReferences = true;
				}
				mReferencesDivisor.setVisibility(showReferences ? View.VISIBLE : View.GONE);
				mReferencesButton.setVisibility(showReferences ? View.VISIBLE : View.GONE);
				if (showReferences) {
					mReferencesButton.setTag(references);
				}
			} else {
				// Without a footer requested, one added by an earlier call is removed.
				if (mContent.getFooterViewsCount() > 0) {
					mContent.removeFooterView(mFooterView);
				}
			}
			BarAdapter adapter = new BarAdapter(getActivity(), items, hops, mFavoriteBars, ParseUser.getCurrentUser(), location.getLatitude(), location.getLongitude());
			adapter.setShowDistance(showDistance);
			adapter.setShowFriends(showFriends);
			mContent.setAdapter(adapter);
			endLoad();
		}
	}
	
}
