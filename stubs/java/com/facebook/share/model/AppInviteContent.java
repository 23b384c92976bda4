// Stand-in for the Facebook SDK's AppInviteContent: what an app invite links to.
package com.facebook.share.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppInviteContent {

    private final String mApplinkUrl;

    private AppInviteContent(String applinkUrl) {
        mApplinkUrl = applinkUrl;
    }

    /** Not in the Facebook SDK: the form the invite stand-in posts. */
    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("applink_url", mApplinkUrl);
    }

    public static final class Builder {

        private String mApplinkUrl;

        public Builder setApplinkUrl(String applinkUrl) {
            mApplinkUrl = applinkUrl;
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent(mApplinkUrl);
        }
    }
}
