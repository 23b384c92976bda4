// Stand-in for the Facebook SDK's ShareOpenGraphObject: the properties of an Open Graph object.
package com.facebook.share.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShareOpenGraphObject {

    private final JSONObject mProperties;

    private ShareOpenGraphObject(JSONObject properties) {
        mProperties = properties;
    }

    /** Not in the Facebook SDK: the form the share stand-in posts. */
    public JSONObject toJSON() {
        return mProperties;
    }

    public static final class Builder {

        private final JSONObject mProperties = new JSONObject();

        public Builder putString(String key, String value) {
            return put(key, value);
        }

        /**
         * NaN or an infinite value makes org.json throw, which comes out here as
         * IllegalArgumentException, whereas the SDK stores any double in its Bundle.
         */
        public Builder putDouble(String key, double value) {
            return put(key, value);
        }

        public Builder putPhoto(String key, SharePhoto photo) {
            try {
                return put(key, photo == null ? null : photo.toJSON());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public ShareOpenGraphObject build() {
            return new ShareOpenGraphObject(mProperties);
        }

        private Builder put(String key, Object value) {
            try {
                mProperties.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }
    }
}
