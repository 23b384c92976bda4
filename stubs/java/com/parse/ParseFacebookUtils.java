// Stand-in for Parse's ParseFacebookUtils (parsefacebookutils-v4, built on Facebook SDK internals):
// logging in takes the account signed in on the device from the Graph stand-in, grants it the
// read permissions asked for, makes its token the current AccessToken and logs the Parse user in
// with the "facebook" auth data. HTTP runs on a background thread, the callback on the main thread.
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.GraphClient;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import bolts.Continuation;
import bolts.Task;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ParseFacebookUtils {

    private static final String AUTH_TYPE = "facebook";

    private ParseFacebookUtils() {
    }

    /**
     * Keeps the application context, through which the Facebook stand-ins find the Graph
     * stand-in (string resource facebook_graph_url) and keep the current token.
     */
    public static void initialize(Context context) {
        GraphClient.initialize(context);
    }

    public static void logInWithReadPermissionsInBackground(Activity activity, final Collection<String> permissions,
            final LogInCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AccessToken token;
                try {
                    token = signIn(permissions);
                } catch (final ParseException e) {
                    done(callback, null, e);
                    return;
                }
                AccessToken.setCurrentAccessToken(token);
                ParseUser.logInWithInBackground(AUTH_TYPE, authData(token)).continueWith(
                        new Continuation<ParseUser, Void>() {
                            @Override
                            public Void then(Task<ParseUser> task) {
                                Exception error = task.getError();
                                done(callback, task.getResult(), error == null || error instanceof ParseException
                                        ? (ParseException) error : new ParseException(error));
                                return null;
                            }
                        });
            }
        }, "facebook-login").start();
    }

    /**
     * The stand-in's login starts no activity, so no result is ever waited for.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** The device's account with the permissions granted, or an error if none is signed in. */
    private static AccessToken signIn(Collection<String> permissions) throws ParseException {
        GraphResponse session = GraphClient.call(HttpMethod.GET, "device/session", null, null, null);
        if (session.getError() != null) {
            throw new ParseException(ParseException.OTHER_CAUSE,
                    "Facebook login failed: " + session.getError());
        }
        JSONObject account = session.getJSONObject();
        AccessToken token = new AccessToken(account.optString("access_token"), account.optString("id"),
                new ArrayList<String>(), new Date(account.optLong("expires")));
        try {
            JSONObject body = new JSONObject().put("permissions", new JSONArray(permissions));
            GraphResponse grant = GraphClient.call(HttpMethod.POST, "me/permissions", token, null, body);
            if (grant.getError() != null) {
                throw new ParseException(ParseException.OTHER_CAUSE,
                        "Facebook permissions were not granted: " + grant.getError());
            }
            List<String> granted = new ArrayList<String>();
            JSONArray data = grant.getJSONObject().getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                if ("granted".equals(data.getJSONObject(i).optString("status"))) {
                    granted.add(data.getJSONObject(i).getString("permission"));
                }
            }
            return new AccessToken(token.getToken(), token.getUserId(), granted, token.getExpires());
        } catch (JSONException e) {
            throw new ParseException(ParseException.OTHER_CAUSE, "Unexpected Graph answer: " + e.getMessage());
        }
    }

    private static Map<String, String> authData(AccessToken token) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, String> authData = new HashMap<String, String>();
        authData.put("id", token.getUserId());
        authData.put("access_token", token.getToken());
        authData.put("expiration_date", iso.format(token.getExpires()));
        return authData;
    }

    private static void done(final LogInCallback callback, final ParseUser user, final ParseException error) {
        GraphClient.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.done(user, error);
            }
        });
    }
}
