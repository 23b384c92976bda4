/*
 * Shows the current user's Facebook friends who are not yet among their app friends, so some of
 * them can be picked and invited. findAllFriends first loads the app friends through CacheUtil
 * into mFriendsBarking. It then starts GetFriendsFromFacebook, whose Graph "me/friends" result is
 * filtered against those friends' "facebookId" values, sorted by name and handed to
 * InviteFriendsAdapter. The progress bar, list and empty view share the screen, and showLoad,
 * endLoad and error each leave exactly one of them visible. The options menu adds a search box
 * that filters the adapter and an invite item that sends the checked ids to InviteFriendTask,
 * while openFacebookDialog opens Facebook's app-invite dialog, whose result comes back through
 * mCallbackManager.
 */
package com.norvavio.barking.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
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
import com.norvavio.barking.adapter.InviteFriendsAdapter;
import com.norvavio.barking.model.user.User;
import com.norvavio.barking.tasks.InviteFriendTask;
import com.norvavio.barking.utils.CacheUtil;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.parse.FindCallback;
import com.parse.ParseException;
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

public class InviteFriendsFragment extends BaseFragment implements SearchView.OnQueryTextListener {

    private ProgressBar mProgress;
    private StickyListHeadersListView mContent;

    private LinearLayout mEmptyView;
    private Button mTryAgainButton;

    private SearchView mSearch;
    private MenuItem mSearchItem;

    /**
     * Set by findAllFriends before the Graph task starts, because convertToParseUser reads it to
     * drop people who are already friends.
     */
    private List<ParseUser> mFriendsBarking;
    /**
     * Created in onActivityCreated, and onActivityResult forwards to it so the callback registered
     * in openFacebookDialog gets the dialog's outcome.
     */
    private CallbackManager mCallbackManager;
    
    /**
     * Lets the empty view's button rerun the whole two-step load from the start.
     */
    private View.OnClickListener onTryAgainClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            findAllFriends();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and neither search nor invite appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invite_friends_to_bar, container, false);
        if (view != null) {
            mProgress = (ProgressBar) view.findViewById(R.id.progressBar_friendsLoader);
            mContent = (StickyListHeadersListView) view.findViewById(R.id.listView_userFriends);

            mEmptyView = (LinearLayout) view.findViewById(R.id.linearLayout_emptyView);
            mTryAgainButton = (Button) view.findViewById(R.id.button_emptyState);
        }
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        mCallbackManager = CallbackManager.Factory.create();
        // Runs after onCreateView, so the views used by showLoad and the button are already found.
        mTryAgainButton.setOnClickListener(onTryAgainClick);
        findAllFriends();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward, none of the app-invite dialog's success, cancel or error callbacks
        // would fire.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs the blocking Graph call off the UI thread, then builds the list in onPostExecute on the
     * UI thread.
     */
    private class GetFriendsFromFacebook extends AsyncTask<String, Void, JSONObject> {

        private GraphRequest getRequest() {
            // Sent as the Graph "limit" parameter so the friend list is requested as one page; no
            // further pages are fetched.
            final String ALL_USERS = "10000";
            final String FIELDS = "id,name,picture.type(large),location";

            Bundle queryParams = new Bundle();
            queryParams.putString("limit", ALL_USERS);
            queryParams.putString("fields", FIELDS);

            return new GraphRequest(AccessToken.getCurrentAccessToken(), "me/friends", queryParams, HttpMethod.GET);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            GraphRequestBatch batch = new GraphRequestBatch(getRequest());
            // Blocking is acceptable here because this runs in doInBackground; the batch holds one
            // request, so its response is at index 0.
            List<GraphResponse> requestResponse = batch.executeAndWait();

            JSONObject graphUsers = null;
            try {
                // Any exception here, such as an empty response list, leaves graphUsers null, which
                // onPostExecute turns into the error view.
                graphUsers = requestResponse.get(0).getJSONObject();
            } catch (Exception cause) {
                cause.printStackTrace();
            }
            return graphUsers;
        }

        @Override
        protected void onPostExecute(JSONObject graphUsers) {
            // A null here covers both a failed request and a response without a JSON body.
            if (graphUsers == null) {
                error();
            } else {
                try {
                    // Throws JSONException when the response has no "data" array or an entry lacks
                    // "id", and that also ends in the error view.
                    List<ParseUser> users = convertToParseUser(graphUsers);
                    success(users);
                } catch (Exception cause) {
                    cause.printStackTrace();
                    error();
                }
            }
        }
    }

    private void findAllFriends() {
        showLoad();
        // First step of the load; the Facebook request starts only after this callback succeeds.
        CacheUtil.getFriends(ParseUser.getCurrentUser(), new FindCallback<ParseUser>() {

            @Override
            public void done(List<ParseUser> friends, ParseException cause) {
                if (cause == null) {
                    // If the activity is gone or finishing, the result is dropped and the Graph
                    // request is never started.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        mFriendsBarking = friends;
                        new GetFriendsFromFacebook().execute();
                    }
                } else {
                    cause.printStackTrace();
                    error();
                }
            }
        });
    }

    private void error() {
        mContent.setVisibility(View.GONE);
        mProgress.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
    }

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

    private void success(List<ParseUser> users) {
        // Sorts in place by "name" before the adapter is built, so the list shows in alphabetical
        // order.
        Collections.sort(users, new UserSortComparator());
        if (mSearchItem != null) {
            // Hides search when there is nothing to filter; mSearchItem is still null if the menu
            // has not been created yet.
            mSearchItem.setVisible(users.size() > 0);
        }
        InviteFriendsAdapter adapter = new InviteFriendsAdapter(getActivity(), users, this);
        mContent.setAreHeadersSticky(false);
        mContent.setAdapter(adapter);
        endLoad();
    }

    private void dismissSearch() {
        // Collapses only when the search view is open; otherwise nothing happens.
        if (mSearch != null && mSearch.isShown()) {
            MenuItemCompat.collapseActionView(mSearchItem);
        }
    }

    private void onInviteFriends() {
        InviteFriendsAdapter adapter = (InviteFriendsAdapter) mContent.getAdapter();
        if (adapter != null) {

            // An empty array leads to the toast below instead of starting a task.
            String[] appUsers = adapter.getInAppCheckedIds();

            if (appUsers.length > 0) {
                List<String> inAppFriends = new ArrayList<String>(Arrays.asList(appUsers));
                if (!inAppFriends.isEmpty()) {
                    new InviteFriendTask(inAppFriends, getActivity()).execute();
                }
            } else {
                Toast.makeText(getActivity(), R.string.select_at_least_one, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    public void openFacebookDialog(){
        // When the dialog cannot be shown, the method does nothing and gives the user no message.
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
              .setApplinkUrl("https://fb.me/YOUR_APP_LINK_ID")
              .build();
            AppInviteDialog inviteDialog = new AppInviteDialog(this);
            inviteDialog.registerCallback(mCallbackManager, new FacebookCallback<AppInviteDialog.Result>() {

                @Override
                public void onSuccess(AppInviteDialog.Result result) {
                    Toast.makeText(getActivity(), R.string.invite_success_toast, Toast.LENGTH_SHORT).show();
                    // A successful invite closes the hosting activity as well as showing the
                    // toast.
                    getActivity().finish();
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException cause) {
                    Toast.makeText(getActivity(), R.string.invite_error_toast, Toast.LENGTH_SHORT).show();
                }
                
            });
            inviteDialog.show(content);
          }
    }
    
    public static InviteFriendsFragment newInstance() {
        return new InviteFriendsFragment();
    }

    private List<String> getBarKingFriendsIds() {
        // Each entry is a friend's "facebookId" string, the same form as the Graph "id" values
        // that convertToParseUser compares against.
        List<String> barKingFriendsIds = new ArrayList<String>(mFriendsBarking.size());
        for (ParseUser user : mFriendsBarking) {
            barKingFriendsIds.add(user.getString("facebookId"));
        }
        return barKingFriendsIds;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.invite_friends_menu, menu);
        mSearchItem = menu.findItem(R.id.item_searchFriends);
        if (mSearchItem != null) {
            // Registering the fragment as listener sends every keystroke to onQueryTextChange and
            // each submit to onQueryTextSubmit.
            mSearch = (SearchView) MenuItemCompat.getActionView(mSearchItem);
            mSearch.setOnQueryTextListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The invite and search items are handled here; any other item goes to the superclass,
        // whose return value is passed on.
        boolean consume = true;
        switch (item.getItemId()) {
        case R.id.item_inviteFriends:
            if (mContent.getAdapter() != null) {
                onInviteFriends();
            }
            break;

        case R.id.item_searchFriends:
            // Just present the view, it is already handled.
        	break;

        default:
            consume = super.onOptionsItemSelected(item);
            break;
        }
        return consume;
    }

    private List<ParseUser> convertToParseUser(JSONObject graphUsers) throws JSONException {
        List<ParseUser> users = new ArrayList<ParseUser>();
        JSONArray arrayUsers = graphUsers.getJSONArray("data");
        List<String> alreadyFriends = getBarKingFriendsIds();
        String userFacebookId = null;
        // Example: if Graph returns ids A, B and C and one app friend has facebookId B, the result
        // holds new users for A and C only. Each contains call scans the whole id list.
        for (int x = 0; x < arrayUsers.length(); x++) {
            JSONObject jsonFriend = arrayUsers.getJSONObject(x);
            userFacebookId = jsonFriend.getString("id");
            if (!alreadyFriends.contains(userFacebookId)) {
                // Creates a new, unsaved ParseUser for each friend not yet in the app and fills it
                // from the Graph JSON with User.updateUserByGraph.
                ParseUser parseUser = ParseUser.create(ParseUser.class);
                User.updateUserByGraph(jsonFriend, parseUser);
                users.add(parseUser);
            }
        }
        return users;
    }

    public class UserSortComparator implements Comparator<ParseUser> {

        @Override
        public int compare(ParseUser lhs, ParseUser rhs) {
            // Uses String.compareTo, so the order is case-sensitive: "Zoe" sorts before "adam".
            return lhs.getString("name").compareTo(rhs.getString("name"));
        }
    }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        // Before the load finishes there is no adapter yet, so typing has no effect.
        if (mContent.getAdapter() != null) {
            ((InviteFriendsAdapter) mContent.getAdapter()).getFilter().filter(newQuery);
        }
        // Returning false leaves the SearchView to do its default handling as well.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Filtering already happens on every change, so submitting only closes the search view.
        dismissSearch();
        return false;
    }
}
