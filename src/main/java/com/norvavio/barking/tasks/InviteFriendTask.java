/*
 * Sends friend-request invites to the users whose Facebook ids were selected. In the background it
 * drops ids that already have a request from the current user and looks up the matching users. It
 * then pushes a localized request message to their Android and iOS installations, with one payload
 * shape per platform. The iOS pass also saves a notification record and a friend-request record
 * for each friend. Back on the main thread it shows a success or error toast, and after success it
 * closes the activity unless that activity is a ProfileActivity.
 */
package com.norvavio.barking.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.norvavio.barking.R;
import com.norvavio.barking.activity.ProfileActivity;
import com.norvavio.barking.model.parse.ParseFriendRequest;
import com.norvavio.barking.model.parse.ParseNotification;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteFriendTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Facebook ids. This is the caller's own list, and doInBackground shortens it in place.
     */
    private List<String> selectedIds;
    private Activity mActivity;

    public InviteFriendTask(List<String> selectedIds, Activity activity) {
        this.selectedIds = selectedIds;
        this.mActivity = activity;
    }

    /**
     * Maps each user to its objectId, keeping the input order.
     */
    private List<String> friendsObjectsIds(List<ParseUser> friendsBarking) {
        List<String> objectIds = new ArrayList<String>();
        for (ParseUser user : friendsBarking) {
            objectIds.add(user.getObjectId());
        }
        return objectIds;
    }

    /**
     * Builds an installation query limited to this device type and to the given users, then pushes
     * params to it without waiting. An empty list sends nothing.
     */
    private void sender(String deviceType, JSONObject params, List<ParseUser> barKingFriends) {
        if (barKingFriends.size() > 0) {

            ParseQuery<ParseUser> users = ParseUser.getQuery();
            users.whereContainedIn("objectId", friendsObjectsIds(barKingFriends));

            // Find devices associated with these users
            ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
            pushQuery.whereEqualTo("deviceType", deviceType);
            pushQuery.whereMatchesQuery("user", users);

            // Send push notification
            ParsePush push = new ParsePush();
            push.setQuery(pushQuery);
            push.setData(params);
            push.sendInBackground();

            // Records are created only in the iOS pass. Because doInBackground always runs both
            // passes, each friend gets one notification and one friend request, both carrying the
            // iOS payload as data.
            if (deviceType.equals("ios")) {
                for (ParseUser friend : barKingFriends) {
                    ParseNotification notify = new ParseNotification();
                    ParseFriendRequest request = new ParseFriendRequest();
                    notify.put("userId", friend.getObjectId());
                    notify.put("type", "friendRequest");
                    notify.put("data", params);

                    request.put("fromUser", ParseUser.getCurrentUser());
                    request.put("toUser", friend);
                    request.put("toUserFacebookId", friend.getString("facebookId"));

                    notify.saveInBackground();
                    request.saveInBackground();
                }
            }
        }
    }

    private void androidSend(List<ParseUser> friendsBarking) throws JSONException {
        JSONObject json = new JSONObject();
        // On Android, Parse delivers the push as a broadcast intent with this action.
        json.put("action", "com.norvavio.barking.ACTION_PUSH");
        json.put("friendRequestAccepted", false);

        JSONArray array = new JSONArray();
        array.put(ParseUser.getCurrentUser().getString("name"));
        JSONObject jArgs = new JSONObject();
        // loc-key and loc-args let the receiving device build a localized message that includes
        // the sender's name, taken from the current user.
        jArgs.put("loc-key", "FRIEND_REQUEST_NOTIFICATION");
        jArgs.put("loc-args", array);
        json.put("msg", jArgs);

        sender("android", json, friendsBarking);
    }

    private void iosSend(List<ParseUser> friendsBarking) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("friendRequestAccepted", false);
        JSONObject jArgs = new JSONObject();
        jArgs.put("loc-key", "FRIEND_REQUEST_NOTIFICATION");

        JSONArray array = new JSONArray();
        array.put(ParseUser.getCurrentUser().getString("name"));
        jArgs.put("loc-args", array);

        // iOS reads the localized message from the alert key, the APNs alert dictionary format.
        json.put("alert", jArgs);

        sender("ios", json, friendsBarking);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // An empty selection sends nothing but still returns true, so the success toast appears.
        if (!selectedIds.isEmpty()) {
            ParseQuery<ParseFriendRequest> query = new ParseQuery<ParseFriendRequest>(ParseFriendRequest.class);
            query.whereEqualTo("fromUser", ParseUser.getCurrentUser());
            // NETWORK_ELSE_CACHE falls back to cached requests when the network fails, so this
            // filter may work from stale data offline.
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
            try {
                List<ParseFriendRequest> requests = query.find();
                for (ParseFriendRequest request : requests) {
                    // Removes ids that already have a request from this user, so they are not
                    // invited twice.
                    if (selectedIds.contains(request.getToFacebookId())) {
                        selectedIds.remove(request.getToFacebookId());
                    }
                }

                ParseQuery<ParseUser> queryUsers = new ParseQuery<ParseUser>(ParseUser.class);
                queryUsers.whereContainedIn("facebookId", selectedIds);
                queryUsers.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

                List<ParseUser> barkingFriends = queryUsers.find();

                if (barkingFriends.size() > 0) {

                    // Both passes get the same users; each one reaches only installations of its
                    // own device type.
                    androidSend(barkingFriends);
                    iosSend(barkingFriends);
                }
            } catch (Exception e) {
                // Any failure in a query, the JSON building or the sending returns false, which
                // shows the error toast.
                e.printStackTrace();
                return false;
            }

        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            Toast.makeText(mActivity, R.string.invite_success_toast, Toast.LENGTH_SHORT).show();
            // An exact class comparison, so every other activity, ProfileActivity subclasses
            // included, is finished after success.
            if (mActivity.getClass() != ProfileActivity.class) {
                mActivity.finish();
            }
        } else {
            Toast.makeText(mActivity, R.string.invite_error_toast, Toast.LENGTH_SHORT).show();
        }
    }

}
