/*
 * Lists the friend requests sent to the current user and lets the user accept them, using Parse
 * for storage, cloud code and push. Views are bound in onCreateView, then onActivityCreated
 * attaches the retry listener and calls update. update runs findRequests, which shows the spinner,
 * queries in the background and ends in either success or error. Accepting a request deletes it,
 * calls the addAsFriends cloud function, clears the friends cache and pushes a notice to the
 * sender's Android and iOS installations.
 */
package com.norvavio.barking.fragment.friends;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.norvavio.barking.R;
import com.norvavio.barking.activity.ProfileActivity;
import com.norvavio.barking.adapter.RequestsAdapter;
import com.norvavio.barking.fragment.BaseFragment;
import com.norvavio.barking.fragment.FriendsFragment;
import com.norvavio.barking.model.parse.ParseFriendRequest;
import com.norvavio.barking.model.parse.ParseNotification;
import com.norvavio.barking.utils.CacheUtil;
import com.norvavio.barking.utils.GeneralUtil;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class FriendsRequestsFragment extends BaseFragment implements FriendsFragment.Updatable {
	/**
	 * Set only by success; it holds the fetched list in query order, while the adapter gets a
	 * separately built sorted list.
	 */
	private List<ParseFriendRequest> mRequests;
	private Button mTryAgainButton;
	private LinearLayout mErrorView;
	private ProgressBar mProgress;
	private StickyListHeadersListView mContent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_friends_requests,
				container, false);
		// The views are looked up only when inflation returned a view, and onActivityCreated uses
		// mTryAgainButton unguarded.
		if (v != null) {
			mProgress = (ProgressBar) v.findViewById(R.id.progressBar_loader);
			mContent = (StickyListHeadersListView) v
					.findViewById(R.id.listView_userRequests);
			mErrorView = (LinearLayout) v
					.findViewById(R.id.linearLayout_errorView);
			mTryAgainButton = (Button) v.findViewById(R.id.button_errorButton);
			GeneralUtil.sendTrack(getActivity(), R.string.tr_friends_request);
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mTryAgainButton.setOnClickListener(onTryAgainClick);
		// This runs after onCreateView, so every view field that update and the state methods
		// touch is already assigned.
		update();
	}

	@Override
	public void update() {
		findRequests();
	}

	private void findRequests() {
		showLoad();
		ParseQuery<ParseFriendRequest> query = ParseQuery
				.getQuery(ParseFriendRequest.class);
		// The query matches only requests addressed to the signed-in user, tries the network
		// before falling back to the cache, and returns at most 1000 results.
		query.whereEqualTo("toUser", ParseUser.getCurrentUser());
		query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
		// Fetches the sending user together with each request, because the sorting and accept code
		// read that user's fields.
		query.include("fromUser");
		query.setLimit(1000);
		query.findInBackground(new FindCallback<ParseFriendRequest>() {

			@Override
			public void done(List<ParseFriendRequest> requests, ParseException e) {
				// The result can arrive after the fragment is detached, and touching its views or
				// activity then would fail, so the result is dropped.
				if (getActivity() == null || !isAdded())
					return;
				if (e == null) {
					success(requests);
				} else {
					e.printStackTrace();
					error();
				}
			}
		});
	}
	
	/**
	 * error, showLoad and endLoad each leave exactly one of the list, spinner and error panel
	 * visible.
	 */
	private void error(){
		mContent.setVisibility(View.GONE);
		mProgress.setVisibility(View.GONE);
		mErrorView.setVisibility(View.VISIBLE);
	}

	private void showLoad() {
		mErrorView.setVisibility(View.GONE);
		mContent.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
	}

	private void endLoad() {
		mErrorView.setVisibility(View.GONE);
		mProgress.setVisibility(View.GONE);
		mContent.setVisibility(View.VISIBLE);
	}

	private void success(List<ParseFriendRequest> requests) {
		this.mRequests = requests;
		// With zero requests the list is emptied, so requests shown before do not stay.
		if (this.mRequests.size() > 0) {
			// Pending requests are listed first, already handled ones after them
			List<ParseFriendRequest> pendentRequests = new ArrayList<ParseFriendRequest>();
			List<ParseFriendRequest> ignoredRequests = new ArrayList<ParseFriendRequest>();
			for (ParseFriendRequest request : requests) {
				// A request with no accepted value counts as pending, and any stored value, true
				// or false, counts as handled.
				if (request.get("accepted") == null) {
					pendentRequests.add(request);
				} else {
					ignoredRequests.add(request);
				}
			}
			// Each group is sorted by sender name on its own. For example, pending Bea and Al with
			// handled Cy are shown as Al, Bea, Cy.
			Collections.sort(pendentRequests, new RequestSortComparator());
			Collections.sort(ignoredRequests, new RequestSortComparator());
			pendentRequests.addAll(ignoredRequests);
			RequestsAdapter adapter = new RequestsAdapter(getActivity(),
					pendentRequests, onProfileClick);
			mContent.setAreHeadersSticky(false);
			mContent.setAdapter(adapter);
		} else {
			mContent.setAdapter(null);
		}
		// Runs in both branches, so an empty result still hides the spinner and shows the empty
		// list.
		endLoad();
	}

	/**
	 * Targets installations of the given device type whose user pointer matches the user with this
	 * objectId, and sends without a callback, so push failures are not reported here.
	 */
	private void sender(String deviceType, JSONObject params, ParseUser user){
		ParseQuery<ParseUser> users = ParseUser.getQuery();
		users.whereEqualTo("objectId", user.getObjectId());
		ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
		pushQuery.whereEqualTo("deviceType", deviceType);
		pushQuery.whereMatchesQuery("user", users);
		ParsePush push = new ParsePush();
		push.setQuery(pushQuery);
		push.setData(params);
		push.sendInBackground();
		
		// For iOS only, the payload is also stored as a friendRequest notification record for that
		// user.
		if(deviceType.equals("ios")){
			ParseNotification notify = new ParseNotification();
			notify.put("userId", user.getObjectId());
			notify.put("type", "friendRequest");
			notify.put("data", params);
			notify.saveInBackground();
		}
	}
	
	private View.OnClickListener onTryAgainClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Retrying reruns the full load, spinner included.
			findRequests();
		}
	};

	private RequestsAdapter.OnProfileClick onProfileClick = new RequestsAdapter.OnProfileClick() {

		@Override
		public void onClick(ParseUser user) {
			Intent intent = new Intent(getActivity(), ProfileActivity.class);
			intent.putExtra("userId", user.getObjectId());
			startActivity(intent);
		}

		@Override
		public void onAccept(final ParseFriendRequest request) {
			// The flag is set only on the local object before the delete; the delete is not
			// preceded by a save.
			request.put("accepted", true);
			request.deleteInBackground(new DeleteCallback() {

				@Override
				public void done(ParseException e) {
					// A request that could not be deleted stays, and makes no friends.
					if (e != null) {
						e.printStackTrace();
						return;
					}

					List<String> ids = new ArrayList<String>();
					ids.add(request.getParseUser("fromUser").getObjectId());

					// The cloud function receives the current user's id and a one-element list
					// holding the sender's id.
					Map<String, Object> params = new HashMap<String, Object>(2);
					params.put("userId", ParseUser.getCurrentUser()
							.getObjectId());
					params.put("friends", ids);

					ParseCloud.callFunctionInBackground("addAsFriends", params,
							new FunctionCallback<Object>() {
								@Override
								public void done(Object response, ParseException e) {
									if (e == null) {
										try {
											// The friends cache is cleared only after the cloud
											// call succeeds. A JSONException from building the
											// Android payload also skips the iOS send, because
											// both run in the same try.
											CacheUtil.clearFriends();
											androidSend(request.getParseUser("fromUser"));
											iosSend(request.getParseUser("fromUser"));
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									} else {
										e.printStackTrace();
									}

								}
							});

				}
			});
		}
	};

	public class RequestSortComparator implements
			Comparator<ParseFriendRequest> {

		@Override
		public int compare(ParseFriendRequest o1, ParseFriendRequest o2) {
			// Names are compared with String.compareTo, which is case-sensitive, so "Zoe" sorts
			// before "al".
			return o1.getFrom().getString("name")
					.compareTo(o2.getFrom().getString("name"));
		}

	}
	
	private void androidSend(ParseUser user) throws JSONException{
		JSONObject json = new JSONObject();
		// The Android payload carries a custom action, the accepted flag, and a msg object whose
		// loc-args hold the current user's name.
		json.put("action", "com.norvavio.barking.ACTION_PUSH");
		json.put("friendRequestAccepted", true);
		JSONArray array = new JSONArray();
		array.put(ParseUser.getCurrentUser().getString("name"));
		JSONObject jArgs = new JSONObject();
		jArgs.put("loc-args", array);
		json.put("msg", jArgs);
		sender("android", json, user);
	}
	
	private void iosSend(ParseUser user) throws JSONException{
		JSONObject json = new JSONObject();
		json.put("friendRequestAccepted", true);
		JSONObject jArgs = new JSONObject();
		// Under alert it uses the APNs localized keys loc-key and loc-args, so the device formats
		// the text with the current user's name.
		jArgs.put("loc-key", "FRIEND_REQUEST_ACCEPTED_NOTIFICATION");
		JSONArray array = new JSONArray();
		array.put(ParseUser.getCurrentUser().getString("name"));
		jArgs.put("loc-args", array);
		json.put("alert", jArgs);
		sender("ios", json, user);
	}

	/**
	 * Takes no arguments, because the fragment loads all of its data from the current Parse user.
	 */
	public static FriendsRequestsFragment newInstance() {
		return new FriendsRequestsFragment();
	}

}
