// Stand-in for the Facebook SDK's ShareDialog: no dialog is shown; the content is posted as JSON to
// the Graph stand-in (POST me/feed) and the fragment is answered with onActivityResult(64207, ...),
// which its CallbackManager turns into the registered callback's onSuccess or onError.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphClient;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareOpenGraphContent;

import org.json.JSONException;

public final class ShareDialog {

    private static final int SHARE_REQUEST_CODE = 64207;

    private final Fragment mFragment;

    public ShareDialog(Fragment fragment) {
        mFragment = fragment;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(SHARE_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else if (data == null || data.hasExtra(GraphClient.EXTRA_ERROR)) {
                    callback.onError(new FacebookException(data == null ? "No result"
                            : data.getStringExtra(GraphClient.EXTRA_ERROR)));
                } else {
                    callback.onSuccess(new Sharer.Result(data.getStringExtra(GraphClient.EXTRA_ID)));
                }
            }
        });
    }

    /** May be called from any thread; the post runs on a background thread. */
    public void show(ShareOpenGraphContent content) {
        try {
            GraphClient.postForResult(mFragment, SHARE_REQUEST_CODE, "me/feed", content.toJSON());
        } catch (JSONException e) {
            GraphClient.answer(mFragment, SHARE_REQUEST_CODE, Activity.RESULT_OK,
                    new Intent().putExtra(GraphClient.EXTRA_ERROR, e.toString()));
        }
    }
}
