/*
 * Builds a Facebook Open Graph story about a bar and opens the Facebook share dialog for it.
 * postHistory starts FacebookObjects. Its doInBackground optionally counts the current user into
 * the bar's counter, then builds a bar object with name, link, photo, location, head count and
 * gender split. It wraps that object in a "barkingapp:" action that carries the user's message.
 * onPostExecute shows a ShareDialog tied to the given fragment and registers mCallbackManager and
 * mShareCallback on it. For that reason, both should be set before postHistory is called.
 */
package com.norvavio.barking.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.norvavio.barking.R;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.utils.CounterUtil;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.widget.ShareDialog;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

public final class FacebookShareBar {

    private CallbackManager mCallbackManager;

    private ParseBar mBar;

    private String mMessage;

    private CounterUtil mCounter;

    private String mAction;

    private Context mContext;

    private Fragment mFragment;

    private FacebookCallback<Sharer.Result> mShareCallback;

    public FacebookShareBar(ParseBar bar, String message, CounterUtil counter,
            String action, Fragment fragment) {
        mBar = bar;
        mMessage = message;
        mCounter = counter;
        mAction = action;
        // The context is taken at construction, so the fragment must already be attached to its
        // activity.
        mContext = fragment.getActivity();
        mFragment = fragment;
    }

    public void setShareCallBack(FacebookCallback<Sharer.Result> shareCallBack) {
        mShareCallback = shareCallBack;
    }

    public void setCallBackManager(CallbackManager callbackManager) {
        mCallbackManager = callbackManager;
    }

    public void postHistory() {
        new FacebookObjects().execute();
    }

    public class FacebookObjects extends AsyncTask<Void, Void, ShareOpenGraphContent> {
        @Override
        protected ShareOpenGraphContent doInBackground(Void... params) {

            // Only the "hop_in_at" action changes the counter: the user is added to the total and
            // to one gender count before the percentages are recomputed.
            if (mAction.equals("hop_in_at")) {
                String gender = ParseUser.getCurrentUser().getString("gender");

                mCounter.totalOn++;

                // Any value other than exactly "male", including a missing gender, is counted as a
                // woman.
                if (gender != null && gender.equals("male")) {
                    mCounter.man++;
                } else {
                    mCounter.woman++;
                }

                mCounter.calculatePercentages();
            }

            ParseGeoPoint location = mBar.getLocation();
            // R.string.peoples is chosen when more than one person is counted, otherwise
            // R.string.people. For example, a total of 1 gives R.string.people.
            String peopleUnit = mCounter.totalOn > 1 ? mContext
                    .getString(R.string.peoples) : mContext
                    .getString(R.string.people);

            // The bar must have a location, because its latitude and longitude are read
            // unconditionally here.
            ShareOpenGraphObject barObject = new ShareOpenGraphObject.Builder()
                    .putString("og:type", "barkingapp:bar")
                    .putString("og:title", mBar.getName())
                    .putString("og:url",
                            "https://fb.me/YOUR_APP_LINK_ID?barId="
                                    + mBar.getObjectId())
                    .putPhoto("og:image", getPhotoForBar(mBar))
                    .putDouble("og:barkingapp:location:latitude",
                            location.getLatitude())
                    .putDouble("og:barkingapp:location:longitude",
                            location.getLongitude())
                    .putString("barkingapp:number_of_people",
                            String.valueOf(mCounter.totalOn))
                    .putString("barkingapp:women_percentage",
                            String.valueOf(mCounter.womanPercent))
                    .putString("barkingapp:men_percentage",
                            String.valueOf(mCounter.manPercent))
                    .putString("barkingapp:gender_women",
                            "% " + mContext.getString(R.string.women))
                    .putString("barkingapp:gender_men",
                            "% " + mContext.getString(R.string.men))
                    .putString("og:description",
                            getDescriptionFromStats(mCounter, peopleUnit))
                    .build();

            // The action type is built from mAction, so "hop_in_at" becomes
            // "barkingapp:hop_in_at".
            ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
                    .setActionType("barkingapp:" + mAction)
                    .putString("fb:explicitly_shared", "true")
                    .putString("message", mMessage)
                    .putObject("barkingapp:bar", barObject)
                    .putString("barkingapp:people_unit", peopleUnit)
                    .putString("barkingapp:ratio_header",
                            mContext.getString(R.string.ratio))
                    .putString("barkingapp:hops_header", "Hops").build();

            // The preview property names the key under which the bar object was put, so the shared
            // preview shows the bar.
            return new ShareOpenGraphContent.Builder()
                    .setPreviewPropertyName("barkingapp:bar").setAction(action)
                    .build();
        }

        /**
         * The dialog is a screen, so it is shown on the main thread.
         */
        @Override
        protected void onPostExecute(ShareOpenGraphContent content) {
            // Show dialog
            ShareDialog shareDialog = new ShareDialog(mFragment);

            shareDialog.registerCallback(mCallbackManager, mShareCallback);

            shareDialog.show(content);
        }

        private SharePhoto getPhotoForBar(ParseBar bar) {
            SharePhoto photo;

            // A non-empty picture URL is passed on as a link. Otherwise the bundled icon is
            // decoded here, on the background thread, and attached as a bitmap.
            if (!TextUtils.isEmpty(bar.getProfilePictureURL())) {
                Uri uri = Uri.parse(bar.getProfilePictureURL());

                photo = new SharePhoto.Builder().setImageUrl(uri)
                        .setUserGenerated(false).build();
            } else {
                // If the bar does not have a profile picture, we go with our
                // default bar icon.
                Bitmap defaultBitmap = BitmapFactory.decodeResource(
                        mContext.getResources(), R.drawable.barking_icon);

                photo = new SharePhoto.Builder().setBitmap(defaultBitmap)
                        .setUserGenerated(false).build();
            }
            return photo;
        }

        private String getDescriptionFromStats(CounterUtil counter,
                String peopleLabel) {
            // This yields "<totalOn> <peopleLabel> <womanPercent>% <women> <manPercent>% <men>",
            // with each number written as String.valueOf gives it. The counter values are read
            // after any hop_in_at update.
            return String.valueOf(counter.totalOn) + " "
                    + peopleLabel + " "
                    + String.valueOf(counter.womanPercent) + "% "
                    + mContext.getString(R.string.women) + " "
                    + String.valueOf(counter.manPercent) + "% "
                    + mContext.getString(R.string.men);
        }
    }
}
