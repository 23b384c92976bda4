// Stand-in for the Facebook SDK's AppInviteDialog: no dialog is shown; the invite is posted as JSON
// to the Graph stand-in (POST me/invites) and the fragment is answered with an activity result,
// which its CallbackManager turns into the registered callback's onSuccess or onError.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphClient;
import com.facebook.share.model.AppInviteContent;

import org.json.JSONException;

public final class AppInviteDialog {

    private static final int INVITE_REQUEST_CODE = 64208;

    public static final class Result {

        private final String mInviteId;

        public Result(String inviteId) {
            mInviteId = inviteId;
        }

        @Override
        public String toString() {
            return "App invite " + mInviteId;
        }
    }

    private final Fragment mFragment;

    public AppInviteDialog(Fragment fragment) {
        mFragment = fragment;
    }

    /** Invites can be sent once the stand-ins know where the Graph stand-in is. */
    public static boolean canShow() {
        return GraphClient.getContext() != null;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        callbackManager.registerCallback(INVITE_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else if (data == null || data.hasExtra(GraphClient.EXTRA_ERROR)) {
                    callback.onError(new FacebookException(data == null ? "No result"
                            : data.getStringExtra(GraphClient.EXTRA_ERROR)));
                } else {
                    callback.onSuccess(new Result(data.getStringExtra(GraphClient.EXTRA_ID)));
                }
            }
        });
    }

    public void show(AppInviteContent content) {
        try {
            GraphClient.postForResult(mFragment, INVITE_REQUEST_CODE, "me/invites", content.toJSON());
        } catch (JSONException e) {
            GraphClient.answer(mFragment, INVITE_REQUEST_CODE, Activity.RESULT_OK,
                    new Intent().putExtra(GraphClient.EXTRA_ERROR, e.toString()));
        }
    }
}
