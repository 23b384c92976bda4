// Stand-in for the Facebook SDK's SharePhoto: a picture in shared content, by URL or as a bitmap
// (a bitmap is posted by its size only; the Graph stand-in keeps no images).
package com.facebook.share.model;

import android.graphics.Bitmap;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public final class SharePhoto {

    private final Uri mImageUrl;
    private final Bitmap mBitmap;
    private final boolean mUserGenerated;

    private SharePhoto(Builder builder) {
        mImageUrl = builder.mImageUrl;
        mBitmap = builder.mBitmap;
        mUserGenerated = builder.mUserGenerated;
    }

    /** Not in the Facebook SDK: the form the share stand-in posts. */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject().put("user_generated", mUserGenerated);
        if (mImageUrl != null) {
            json.put("url", mImageUrl.toString());
        }
        if (mBitmap != null) {
            json.put("bitmap", new JSONObject().put("width", mBitmap.getWidth()).put("height", mBitmap.getHeight()));
        }
        return json;
    }

    public static final class Builder {

        private Uri mImageUrl;
        private Bitmap mBitmap;
        private boolean mUserGenerated;

        public Builder setImageUrl(Uri imageUrl) {
            mImageUrl = imageUrl;
            return this;
        }

        public Builder setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
            return this;
        }

        public Builder setUserGenerated(boolean userGenerated) {
            mUserGenerated = userGenerated;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }
}
