/*
 * Lists the current user's Facebook friends in a sectioned, searchable list so they can be invited
 * to the bar passed in the intent, then sends push invitations to the checked friends. Control
 * runs as a chain of callbacks: onViewCreated starts tryConnectGServices, onConnected asks for one
 * location fix, onLocationChanged reverse-geocodes it, and onAddress starts FriendsTask with the
 * locality or with nulls. FriendsTask merges the app friends from CacheUtil with the Graph API
 * friend list into groups 0 to 3, and success installs the adapter. The invite menu item reads the
 * adapter's checked ids and runs SendPushTask, which pushes to Android and iOS installations of
 * those users. showLoad, endLoad and error each leave exactly one of the spinner, the list or the
 * empty view visible, and the try-again button restarts the chain.
 */
package com.norvavio.barking.fragment;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.norvavio.barking.R;
import com.norvavio.barking.adapter.InviteFriendsToBarAdapter;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.parse.ParseNotification;
import com.norvavio.barking.model.user.User;
import com.norvavio.barking.utils.CacheUtil;
import com.norvavio.barking.utils.DebugUtil;
import com.norvavio.barking.utils.GeneralUtil;
import com.norvavio.barking.utils.GeocoderUtil;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The fragment registers itself as the listener for the search view, the fused location updates,
 * the Google API client, the try-again button and the geocoder, so all of their results come back
 * through methods of this class.
 */
public class InviteFriendsToBarFragment extends BaseFragment implements SearchView.OnQueryTextListener,
        LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        View.OnClickListener, GeocoderUtil.OnFindAddress {

    private StickyListHeadersListView mContent;
    private ProgressBar mProgress;
    private SearchView mSearch;
    private MenuItem mSearchItem;
    private LinearLayout mEmptyView;
    private Button mTryAgainButton;
    /**
     * Set in onLocationChanged and read in onAddress, because the geocoder callback carries only
     * the address and not the fix it came from.
     */
    private Location mLastLocation;
    /**
     * Filled by the CacheUtil callback inside FriendsTask.doInBackground; getBarKingFriendsIds and
     * the Parse loop in separateFriendsInSections both read it.
     */
    private List<ParseUser> mFriendsBarking;
    private ParseBar mBar;
    /**
     * Created in onActivityCreated; onActivityResult forwards results to it so the invite dialog's
     * callback in openFacebookDialog can fire.
     */
    private CallbackManager mCallbackManager;

    private GoogleApiClient mLocationClient;
    /**
     * Created in onConnected just before findLocation subscribes with it, using the default
     * settings of LocationRequest.create().
     */
    private LocationRequest mRequestLocation;

    public InviteFriendsToBarFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        // Without this, onCreateOptionsMenu is not called and neither the search item nor the
        // invite item appears.
        setHasOptionsMenu(true);

        if (getActivity() != null && getActivity().getIntent() != null) {
            // mBar stays null when the activity has no intent or no "bar" extra; onInviteFriends
            // checks for that key before SendPushTask reads mBar.
            mBar = getActivity().getIntent().getParcelableExtra("bar");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_invite_friends_to_bar,
                container, false);
        if (layout != null) {
            mProgress = (ProgressBar) layout.findViewById(R.id.progressBar_friendsLoader);
            mContent = (StickyListHeadersListView) layout.findViewById(R.id.listView_userFriends);
            mEmptyView = (LinearLayout) layout.findViewById(R.id.linearLayout_emptyView);
            mTryAgainButton = (Button) layout.findViewById(R.id.button_emptyState);

            GeneralUtil.sendTrack(getActivity(), R.string.tr_invite_friends_to_bar);
        }
        return layout;
    }

    /**
     * The three view helpers form a small state switch: loading shows only the spinner, endLoad
     * only the list, and error only the empty view with its try-again button.
     */
    private void showLoad() {
        mEmptyView.setVisibility(View.GONE);
        mContent.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
    }

    private void endLoad() {
        mEmptyView.setVisibility(View.GONE);
        mProgress.setVisibility(View.GONE);
        mContent.setVisibility(View.VISIBLE);
    }

    /**
     * With no client, the whole setup is rebuilt; with a connected client, this fragment
     * subscribes and the fix arrives in onLocationChanged; with an idle client, connect leads to
     * onConnected, which calls back here. A client that is still connecting is left alone, since
     * its onConnected will call this method.
     */
    private void findLocation() {
        if (mLocationClient == null) {
            tryConnectGServices();
        } else if (mLocationClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mRequestLocation, this);
        } else if (!mLocationClient.isConnecting()) {
            mLocationClient.connect();
        }
    }

    /**
     * Acts only on a connected client, so it can be called from any state, including before the
     * first connect and after a failure.
     */
    private void removeLocationUpdates() {
        if (mLocationClient != null && mLocationClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
        }
    }

    @Override
    public void onDestroy() {
        // The location client goes with the screen.
        removeLocationUpdates();
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The button exists only after onCreateView, so the listener is wired here; the first call
        // to tryConnectGServices then starts the location chain.
        mTryAgainButton.setOnClickListener(this);
        tryConnectGServices();
    }

    /**
     * Showing the spinner first means a retry from the empty view goes back to the loading state;
     * if Play services are not available, the empty view is shown again at once.
     */
    private void tryConnectGServices() {
        showLoad();
        int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (code == ConnectionResult.SUCCESS) {
            // A retry replaces the client, so the old one stops first.
            removeLocationUpdates();
            if (mLocationClient != null) {
                mLocationClient.disconnect();
            }
            // connect() returns at once; the outcome arrives later in onConnected,
            // onConnectionFailed or onConnectionSuspended.
            mLocationClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            mLocationClient.connect();
        } else {
            error();
        }
    }

    @Override
    public final void onLocationChanged(Location location) {
        // One fix is enough: the updates stop at once, so later fixes do not start more geocoding
        // and more FriendsTask runs.
        removeLocationUpdates();
        mLastLocation = location;

        GeocoderUtil georeverse = new GeocoderUtil();
        // GeocoderUtil reports back through onAddress on this fragment.
        georeverse.getFromLocation(location.getLatitude(), location.getLongitude(), this);
    }

    @Override
    public void onAddress(Address address) {
        // The locality is what the city grouping matches against, so the fix, the address and its
        // locality must all be present. For example, an address whose locality is null starts
        // FriendsTask(null, null), and the list still loads, but split only into bar-king and
        // other friends.
        if (mLastLocation != null && address != null && address.getLocality() != null) {
            new FriendsTask(mLastLocation, address.getLocality()).execute();
        } else {
            new FriendsTask(null, null).execute();
        }
    }

    private boolean isLocationServiceEnabled() {
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Returns true when either the network or the GPS provider is on; when both are off,
        // onConnected shows the empty view instead of waiting for a fix.
        return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        error();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Any exception while setting up the request ends in the empty view rather than leaving
        // the spinner running.
        try {
            if (isLocationServiceEnabled()) {
                mRequestLocation = LocationRequest.create();

                findLocation();
            } else {
                locationServiceError();
            }
        } catch (Exception e) {
            e.printStackTrace();
            error();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection is treated like a failure: the empty view appears, and its button
        // builds a new client.
        error();
    }

    private void locationServiceError() {
        removeLocationUpdates();
        error();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.invite_friends_menu, menu);
        mSearchItem = menu.findItem(R.id.item_searchFriends);
        // mSearchItem is kept so dismissSearch can collapse it; query text reaches
        // onQueryTextChange through the listener set on the next line.
        mSearch = (SearchView) MenuItemCompat.getActionView(mSearchItem);
        mSearch.setOnQueryTextListener(this);
    }

    private void dismissSearch() {
        // The action view is collapsed only when it is on screen.
        if (mSearch != null && mSearch.isShown()) {
            MenuItemCompat.collapseActionView(mSearchItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The search item is consumed with no work here.
            case R.id.item_searchFriends:
                break;
            case R.id.item_inviteFriends:
                // The adapter exists only after FriendsTask has succeeded, so the invite item does
                // nothing while the list is loading or after an error.
                if (mContent.getAdapter() != null) {
                    onInviteFriends();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * An empty selection shows a toast, an activity without a "bar" extra is finished without
     * sending anything, and any other case runs SendPushTask with the checked Facebook ids.
     */
    private void onInviteFriends() {
        InviteFriendsToBarAdapter adapter = (InviteFriendsToBarAdapter) mContent.getAdapter();
        if (adapter != null) {
            String[] selectedFriendsFacebookIds = adapter.getCheckedIds();

            if (selectedFriendsFacebookIds.length == 0) {
                Toast.makeText(getActivity(), R.string.select_at_least_one, Toast.LENGTH_SHORT).show();
            } else {

                // Arrays.asList gives a fixed-size view of the array; SendPushTask only reads it.
                List<String> idList = Arrays.asList(selectedFriendsFacebookIds);

                if (getActivity() == null ||
                        getActivity().getIntent().getExtras() == null ||
                        !getActivity().getIntent().getExtras().containsKey("bar")
                        ) {
                    redirect();
                } else {
                    new SendPushTask(idList).execute();
                }
            }
        }
    }

    /**
     * Returns a new list of facebookId strings, so separateFriendsInSections can remove ids from
     * it as they are matched without touching mFriendsBarking.
     */
    private List<String> getBarKingFriendsIds() {
        List<String> barkingFriendsIds = new ArrayList<>(mFriendsBarking.size());

        for (ParseUser user : mFriendsBarking) {
            barkingFriendsIds.add(user.getString("facebookId"));
        }
        return barkingFriendsIds;
    }

    private void redirect() {
        getActivity().finish();
    }

    /**
     * The task's execute parameters are not used; its input is the location and city from the
     * constructor, and a null in either turns off the city split.
     */
    private class FriendsTask extends AsyncTask<String, Void, JSONArray> {

        private Location mLocation;
        private String mCity;

        public FriendsTask(Location location, String city) {
            mLocation = location;
            mCity = city;
        }

        // groupId: 0 bar-king friends in the city, 1 other friends in the city,
        // 2 bar-king friends elsewhere, 3 other friends elsewhere
        private JSONArray separateFriendsInSections(GraphResponse response) throws JSONException {
            // A Graph error is only logged; the method then returns null, which onPostExecute
            // shows as the empty view.
            if (response.getError() != null) {
                DebugUtil.log(response.getError().toString());
            } else {
                JSONObject responseJSONObject = response.getJSONObject();
                if (responseJSONObject != null) {
                    JSONArray allFacebookFriendsArray = responseJSONObject.getJSONArray("data");
                    // A response with no friends returns null as well, so a user with no Facebook
                    // friends sees the empty view and not an empty list.
                    if (allFacebookFriendsArray != null && allFacebookFriendsArray.length() > 0) {
                        // This list shrinks as ids are matched, so after the Facebook pass it
                        // holds only the app friends that the Facebook response did not contain.
                        List<String> barKingFriendsFacebookIds = getBarKingFriendsIds();
                        ArrayList<String> barKingFriendsAtCityFacebookIds = new ArrayList<>();
                        ArrayList<String> barKingFriendsNotAtCityFacebookIds = new ArrayList<>();
                        List<JSONObject> allFacebookFriendsList = new ArrayList<>();

                        if (mLocation != null && mCity != null) {
                            for (int i = 0; i < allFacebookFriendsArray.length(); i++) {
                                JSONObject user = allFacebookFriendsArray.getJSONObject(i);
                                String userId = user.getString("id");

                                // The city match is a prefix test on the friend's location name:
                                // with mCity "Porto", a location named "Porto, Portugal" matches,
                                // but a friend with no location field always falls into group 2 or
                                // 3.
                                if (user.has("location") &&
                                        user.getJSONObject("location").getString("name").startsWith(mCity)) {
                                    user.put("city", mCity);

                                    // For bar-king friends only the id is recorded here; their
                                    // Facebook JSON is not added, because the Parse loop below
                                    // builds their entries. Groups 1 and 3 are added as they came
                                    // from Facebook.
                                    if (barKingFriendsFacebookIds.contains(userId)) {
                                        user.put("groupId", 0);
                                        barKingFriendsAtCityFacebookIds.add(userId);
                                        barKingFriendsFacebookIds.remove(userId);
                                    } else {
                                        user.put("groupId", 1);
                                        allFacebookFriendsList.add(user);
                                    }
                                } else {
                                    if (barKingFriendsFacebookIds.contains(userId)) {
                                        user.put("groupId", 2);
                                        barKingFriendsNotAtCityFacebookIds.add(userId);
                                        barKingFriendsFacebookIds.remove(userId);
                                    } else {
                                        user.put("groupId", 3);
                                        allFacebookFriendsList.add(user);
                                    }
                                }
                            }
                        } else {
                            // Without a known city, bar-king membership is the only split, into
                            // groups 0 and 1. Bar-king friends are re-added in group 0 from their
                            // ParseUser below, as in the city pass. Group 2 appears here only
                            // through the Parse loop below.
                            for (int i = 0; i < allFacebookFriendsArray.length(); i++) {
                                JSONObject user = allFacebookFriendsArray.getJSONObject(i);

                                if (barKingFriendsFacebookIds.contains(user.getString("id"))) {
                                    user.put("groupId", 0);
                                    barKingFriendsAtCityFacebookIds.add(user.getString("id"));
                                    barKingFriendsFacebookIds.remove(user.getString("id"));
                                } else {
                                    user.put("groupId", 1);
                                    allFacebookFriendsList.add(user);
                                }
                            }
                        }

                        // One entry is built per app friend, with the name and picture taken from
                        // the ParseUser. The group follows the list that its facebookId landed in:
                        // the at-city list gives group 0 with the city, and both the not-at-city
                        // list and the unmatched remainder give group 2.
                        for (ParseUser friend : mFriendsBarking) {
                            JSONObject user = new JSONObject();
                            String facebookID = friend.getString("facebookId");
                            user.put("name", friend.getString("name"));
                            user.put("picture", User.getUserImage(friend));

                            if (barKingFriendsAtCityFacebookIds.contains(facebookID)) {
                                user.put("groupId", 0);
                                user.put("city", mCity);
                                user.put("id", facebookID);
                            } else if (barKingFriendsNotAtCityFacebookIds.contains(facebookID)) {
                                user.put("groupId", 2);
                                user.put("id", facebookID);
                            } else if (barKingFriendsFacebookIds.contains(facebookID)) {
                                user.put("groupId", 2);
                                user.put("id", facebookID);
                            }
                            allFacebookFriendsList.add(user);
                        }

                        // sort
                        Collections.sort(allFacebookFriendsList, new Comparator<JSONObject>() {
                            @Override
                            public int compare(JSONObject lhs, JSONObject rhs) {
                                Integer id1 = 0;
                                Integer id2 = 0;
                                try {
                                    id1 = (Integer) lhs.get("groupId");
                                    id2 = (Integer) rhs.get("groupId");
                                } catch (JSONException e) {
                                    Log.e("JSON Exception", e.getLocalizedMessage());
                                }
                                return id1.compareTo(id2);
                            }
                        });

                        // transform to JSONArray
                        JSONArray sortedAllFacebookFriendsArray = new JSONArray();
                        for (int i = 0; i < allFacebookFriendsList.size(); i++) {
                            sortedAllFacebookFriendsArray.put(allFacebookFriendsList.get(i));
                        }

                        return sortedAllFacebookFriendsArray;
                    }
                }
            }
            return null;
        }

        @Override
        protected JSONArray doInBackground(String... params) {

            // The friend list comes back through this callback and sets mFriendsBarking; a failure
            // sets it to null and switches to the empty view.
            CacheUtil.getFriends(ParseUser.getCurrentUser(), new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> users, ParseException e) {
                    if (e == null) {
                        mFriendsBarking = users;
                    } else {
                        e.printStackTrace();
                        mFriendsBarking = null;
                        error();
                    }
                }
            });

            Bundle parameters = new Bundle();
            // The high limit asks for every friend in a single page, and the requested fields
            // include the location that the city match reads.
            parameters.putString("limit", "10000");
            parameters.putString("fields", "id,name,picture.type(large),location");
            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "me/friends",
                    parameters,
                    HttpMethod.GET
            );

            // executeAndWait blocks until the response arrives, which is acceptable here because
            // doInBackground runs off the main thread.
            GraphResponse response = request.executeAndWait();

            JSONArray result;
            try {
                result = separateFriendsInSections(response);
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            // Runs on the main thread, so the view changes in error and success happen here.
            if (result == null) {
                error();
            } else {
                success(result);
            }
        }

    }

    private void success(JSONArray result) {
        // The adapter is installed only while the activity is alive and not finishing, so a late
        // result after the user has left changes nothing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            InviteFriendsToBarAdapter adapter = new InviteFriendsToBarAdapter(
                    getActivity(),
                    result,
                    this);
            mContent.setAdapter(adapter);
            endLoad();
        }
    }

    /**
     * Also the handler for every failure path above; the empty view holds the try-again button
     * wired in onViewCreated.
     */
    private void error() {
        mContent.setVisibility(View.GONE);
        mProgress.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
    }

    private void empty() {
        error();
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Filtering is handed to the adapter's Filter; returning false lets the SearchView keep
        // its default handling.
        if (mContent.getAdapter() != null) {
            ((InviteFriendsToBarAdapter) mContent.getAdapter()).getFilter().filter(query);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting only collapses the search, since each text change has already applied the
        // filter.
        dismissSearch();
        return false;
    }

    @Override
    public void onClick(View view) {
        // The try-again button is the only view given this listener, so any click restarts the
        // whole chain from the Play services check.
        tryConnectGServices();
    }

    /**
     * Needs mBar set and mCallbackManager created. The dialog's result comes back through
     * onActivityResult into the callback: success shows a toast and closes the screen, cancel does
     * nothing, and an error shows a toast. The app link carries the bar's object id as its barId
     * parameter.
     */
    public void openFacebookDialog() {
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl("https://fb.me/APP_LINK_ID?barId=" + mBar.getObjectId())
                    .build();

            AppInviteDialog inviteDialog = new AppInviteDialog(this);
            inviteDialog.registerCallback(mCallbackManager, new FacebookCallback<AppInviteDialog.Result>() {
                @Override
                public void onSuccess(AppInviteDialog.Result result) {
                    Toast.makeText(getActivity(), R.string.invite_success_toast, Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException e) {
                    Toast.makeText(getActivity(), R.string.invite_error_toast, Toast.LENGTH_SHORT).show();
                }
            });
            inviteDialog.show(content);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // openFacebookDialog registers its callback on this manager, and onActivityResult feeds
        // it.
        mCallbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the invite dialog's onSuccess, onCancel and onError would never
        // run.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The task sends two pushes, Android first and then iOS, each to the same selected Facebook
     * ids; each push looks the users up again by facebookId.
     */
    private class SendPushTask extends AsyncTask<Void, Void, Boolean> {

        private List<String> selectedIds;

        /** Set when a user query fails, so nothing was sent to those users. */
        private boolean failed;

        public SendPushTask(List<String> selectedIds) {
            this.selectedIds = selectedIds;
        }

        /**
         * find() blocks while the Facebook ids are turned into ParseUsers; the installation query
         * then keeps only installations of the given device type that belong to those users, and
         * the push itself is sent in the background.
         */
        private void sender(String type, JSONObject params, List<String> users) {
            ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
            userQuery.whereContainedIn("facebookId", users);

            try {
                List<ParseUser> queryUser = userQuery.find();

                ParseQuery<ParseInstallation> query = ParseInstallation.getQuery();
                query.whereEqualTo("deviceType", type);
                query.whereContainedIn("user", queryUser);

                // Send the notification.
                ParsePush push = new ParsePush();
                push.setQuery(query);
                push.setData(params);
                push.sendInBackground();

                // Only the iOS pass stores a ParseNotification row for each user, with the same
                // payload and the type "barInvite"; the Android pass stores none.
                if (type.equals("ios")) {
                    for (ParseUser u : queryUser) {
                        ParseNotification notify = new ParseNotification();
                        notify.put("userId", u.getObjectId());
                        notify.put("type", "barInvite");
                        notify.put("data", params);
                        notify.saveInBackground();
                    }
                }

            } catch (ParseException e) {
                // Query failures are logged here and not rethrown; doInBackground then reports
                // failure.
                e.printStackTrace();
                failed = true;
            }
        }

        /**
         * The Android payload carries the action string, the bar id and a msg object whose
         * loc-args hold the sender's name followed by the bar's name, in that order.
         */
        private void androidSend(ParseBar bar, List<String> users) throws JSONException {
            JSONObject data = new JSONObject();
            data.put("action", "com.norvavio.barking.ACTION_PUSH");
            data.put("barId", bar.getObjectId());

            JSONArray args = new JSONArray();
            args.put(ParseUser.getCurrentUser().getString("name"));
            args.put(bar.getName());

            JSONObject msg = new JSONObject();
            msg.put("loc-args", args);

            data.put("msg", msg);
            sender("android", data, users);
        }

        /**
         * The alert uses the APNs localized form: loc-key names the message on the device, and
         * loc-args fill in the sender's name and then the bar's name.
         */
        private void iosSend(ParseBar bar, List<String> users) throws JSONException {
            JSONObject data = new JSONObject();
            data.put("barId", bar.getObjectId());

            JSONObject alert = new JSONObject();
            alert.put("loc-key", "FACEBOOK_INVITE_BAR_MSG");

            JSONArray args = new JSONArray();
            args.put(ParseUser.getCurrentUser().getString("name"));
            args.put(bar.getName());

            alert.put("loc-args", args);

            data.put("alert", alert);
            sender("ios", data, users);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The result is false for an empty selection, a JSON error while building a payload or
            // a failed user query.
            Boolean result = false;

            // onInviteFriends, the only place that creates this task, already rejects an empty
            // selection.
            if (!selectedIds.isEmpty()) {
                try {
                    androidSend(mBar, selectedIds);
                    iosSend(mBar, selectedIds);
                    // Either sender call can set failed, and a failed Android query does not stop
                    // the iOS attempt, so the result is true only when both user queries
                    // succeeded.
                    result = !failed;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success the screen closes right away, before the background push completes. A
            // screen the user has left already is not touched.
            if (getActivity() == null) return;
            // A true result shows the success toast and closes the screen; false keeps the screen
            // open with the error toast so the user can try again.
            if (result) {
                Toast.makeText(getActivity(), R.string.invite_success_toast, Toast.LENGTH_SHORT).show();
                getActivity().finish();
            } else {
                Toast.makeText(getActivity(), R.string.invite_error_toast, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
