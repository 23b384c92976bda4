// Stand-in for the Facebook SDK's ShareOpenGraphAction: an Open Graph action (its type and
// properties, Open Graph objects among them).
package com.facebook.share.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShareOpenGraphAction {

    private final String mActionType;
    private final JSONObject mProperties;

    private ShareOpenGraphAction(String actionType, JSONObject properties) {
        mActionType = actionType;
        mProperties = properties;
    }

    /** Not in the Facebook SDK: the form the share stand-in posts. */
    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("action_type", mActionType).put("properties", mProperties);
    }

    public static final class Builder {

        private String mActionType;
        private final JSONObject mProperties = new JSONObject();

        public Builder setActionType(String actionType) {
            mActionType = actionType;
            return this;
        }

        public Builder putString(String key, String value) {
            return put(key, value);
        }

        public Builder putObject(String key, ShareOpenGraphObject object) {
            return put(key, object == null ? null : object.toJSON());
        }

        public ShareOpenGraphAction build() {
            // The action keeps the builder's own JSONObject, so later puts on the builder change
            // actions already built, whereas the SDK copies the builder's values at build.
            return new ShareOpenGraphAction(mActionType, mProperties);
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
