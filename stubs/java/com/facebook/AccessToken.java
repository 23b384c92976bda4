// Stand-in for the Facebook SDK's AccessToken: the Graph stand-in's token of the signed-in user.
// The current token is kept in the app's shared preferences, so it outlives the process.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private static final String PREFERENCES = "com.facebook.standin.AccessToken";

    private final String mToken;
    private final String mUserId;
    private final Set<String> mPermissions;
    private final Date mExpires;

    /**
     * Takes four arguments and does not validate them, unlike the Facebook SDK, whose constructor
     * also takes the application id and further token data and checks that the token and user id
     * are not empty.
     */
    public AccessToken(String token, String userId, Collection<String> permissions, Date expires) {
        mToken = token;
        mUserId = userId;
        mPermissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
        mExpires = expires;
    }

    /** Null when nobody is signed in (or before ParseFacebookUtils.initialize). */
    public static AccessToken getCurrentAccessToken() {
        SharedPreferences preferences = preferences();
        if (preferences == null || !preferences.contains("token")) {
            return null;
        }
        return new AccessToken(preferences.getString("token", null), preferences.getString("userId", null),
                preferences.getStringSet("permissions", Collections.<String>emptySet()),
                new Date(preferences.getLong("expires", 0)));
    }

    /** Null signs out. */
    public static void setCurrentAccessToken(AccessToken token) {
        SharedPreferences preferences = preferences();
        if (preferences == null) {
            throw new IllegalStateException("ParseFacebookUtils.initialize was not called");
        }
        SharedPreferences.Editor editor = preferences.edit().clear();
        if (token != null) {
            editor.putString("token", token.mToken)
                    .putString("userId", token.mUserId)
                    .putStringSet("permissions", token.mPermissions)
                    .putLong("expires", token.mExpires.getTime());
        }
        editor.commit();
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public Date getExpires() {
        return mExpires;
    }

    public boolean isExpired() {
        return new Date().after(mExpires);
    }

    private static SharedPreferences preferences() {
        Context context = GraphClient.getContext();
        return context == null ? null : context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
