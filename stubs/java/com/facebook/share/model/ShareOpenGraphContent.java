// Stand-in for the Facebook SDK's ShareOpenGraphContent: an Open Graph story to share.
package com.facebook.share.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShareOpenGraphContent {

    private final String mPreviewPropertyName;
    private final ShareOpenGraphAction mAction;

    private ShareOpenGraphContent(Builder builder) {
        mPreviewPropertyName = builder.mPreviewPropertyName;
        mAction = builder.mAction;
    }

    /** Not in the Facebook SDK: the form the share stand-in posts. */
    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("type", "open_graph")
                .put("preview_property_name", mPreviewPropertyName)
                .put("action", mAction == null ? null : mAction.toJSON());
    }

    public static final class Builder {

        private String mPreviewPropertyName;
        private ShareOpenGraphAction mAction;

        public Builder setPreviewPropertyName(String previewPropertyName) {
            mPreviewPropertyName = previewPropertyName;
            return this;
        }

        public Builder setAction(ShareOpenGraphAction action) {
            mAction = action;
            return this;
        }

        public ShareOpenGraphContent build() {
            return new ShareOpenGraphContent(this);
        }
    }
}
