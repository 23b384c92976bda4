// Stand-in for the Facebook SDK's GraphResponse: the JSON object the Graph stand-in answered, or
// the error.
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {

    private final JSONObject mJSONObject;
    private final FacebookRequestError mError;

    GraphResponse(JSONObject jsonObject, FacebookRequestError error) {
        mJSONObject = jsonObject;
        mError = error;
    }

    /** Null when the request failed. */
    public JSONObject getJSONObject() {
        return mJSONObject;
    }

    /** Null when the request succeeded. */
    public FacebookRequestError getError() {
        return mError;
    }
}
