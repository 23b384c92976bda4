// Stand-in for the Facebook SDK's LoginManager: signs out, and asks for more permissions, which
// the Graph stand-in grants at once (POST me/permissions); the fragment is then answered with
// onActivityResult(64206, RESULT_OK or RESULT_CANCELED on failure, data) on the main thread.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.GraphClient;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LoginManager {

    private static final int LOGIN_REQUEST_CODE = 64206;

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Forgets the current access token; the account stays signed in on the device. */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void logInWithPublishPermissions(final Fragment fragment, final Collection<String> permissions) {
        final AccessToken token = AccessToken.getCurrentAccessToken();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent data = new Intent();
                int resultCode = Activity.RESULT_CANCELED;
                try {
                    JSONObject body = new JSONObject().put("permissions", new JSONArray(permissions));
                    GraphResponse response = GraphClient.call(HttpMethod.POST, "me/permissions", token, null, body);
                    if (response.getError() != null) {
                        data.putExtra(GraphClient.EXTRA_ERROR, response.getError().toString());
                    } else {
                        AccessToken.setCurrentAccessToken(new AccessToken(token.getToken(), token.getUserId(),
                                granted(response.getJSONObject()), token.getExpires()));
                        resultCode = Activity.RESULT_OK;
                    }
                } catch (Exception e) {
                    data.putExtra(GraphClient.EXTRA_ERROR, e.toString());
                }
                GraphClient.answer(fragment, LOGIN_REQUEST_CODE, resultCode, data);
            }
        }, "graph-login").start();
    }

    /** The granted permissions of a {"data":[{"permission","status"}]} answer. */
    private static List<String> granted(JSONObject answer) {
        List<String> granted = new ArrayList<String>();
        JSONArray data = answer.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject entry = data.optJSONObject(i);
            if (entry != null && "granted".equals(entry.optString("status"))) {
                granted.add(entry.optString("permission"));
            }
        }
        return granted;
    }
}
