// Stand-in for the Facebook SDK's GraphRequest: a request to the Graph stand-in (see GraphClient).
// executeAsync runs it on a background thread and calls back on the main thread; executeAndWait
// runs it and calls back on the calling thread.
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final String mGraphPath;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;
    private Bundle mParameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this(accessToken, graphPath, parameters, httpMethod, null);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        mAccessToken = accessToken;
        mGraphPath = graphPath;
        mParameters = parameters;
        mHttpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        mCallback = callback;
    }

    /**
     * Asks for the signed-in user's profile; the callback gets null for the object on error.
     */
    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public GraphResponse executeAndWait() {
        GraphResponse response = GraphClient.call(mHttpMethod, mGraphPath, mAccessToken, mParameters, null);
        if (mCallback != null) {
            mCallback.onCompleted(response);
        }
        return response;
    }

    public void executeAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = GraphClient.call(mHttpMethod, mGraphPath, mAccessToken,
                        mParameters, null);
                if (mCallback != null) {
                    GraphClient.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onCompleted(response);
                        }
                    });
                }
            }
        }, "graph-request").start();
    }
}
