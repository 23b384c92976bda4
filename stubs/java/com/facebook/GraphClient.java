// Not a Facebook SDK class: the Facebook stand-ins' own link to the Graph stand-in (stubs/server).
// Its base URL is the app's string resource "facebook_graph_url"; the context comes from
// ParseFacebookUtils.initialize. The access token goes in the query string as access_token.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphClient {

    /** Result extras of the dialogs: the id of what was posted, or the error. */
    public static final String EXTRA_ID = "com.facebook.standin.ID";
    public static final String EXTRA_ERROR = "com.facebook.standin.ERROR";

    private static final int TIMEOUT_MS = 15000;

    private static volatile Context sContext;

    private GraphClient() {
    }

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    /** The application context, or null before initialize. */
    public static Context getContext() {
        return sContext;
    }

    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Calls the Graph stand-in on the current thread: params go in the query string, body (if not
     * null) is sent as JSON. Failures come back as the response's error, never as an exception.
     */
    public static GraphResponse call(HttpMethod method, String path, AccessToken token, Bundle params,
            JSONObject body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url(path, token, params)).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method.name());
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? "" : read(in);
            JSONObject json = text.trim().startsWith("{") ? new JSONObject(text) : null;
            if (status >= 400 || json == null || json.has("error")) {
                JSONObject error = json == null ? null : json.optJSONObject("error");
                if (error == null) {
                    return new GraphResponse(null, new FacebookRequestError(status, -1, "HttpError",
                            "Unexpected answer: " + text));
                }
                return new GraphResponse(null, new FacebookRequestError(status, error.optInt("code", -1),
                        error.optString("type"), error.optString("message")));
            }
            return new GraphResponse(json, null);
        } catch (IOException | JSONException | RuntimeException e) {
            return new GraphResponse(null, new FacebookRequestError(-1, -1, e.getClass().getSimpleName(),
                    String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Posts body to path with the current access token on a background thread, then answers the
     * fragment on the main thread with onActivityResult(requestCode, RESULT_OK, data) where data
     * holds EXTRA_ID or EXTRA_ERROR (see answer).
     */
    public static void postForResult(final Fragment fragment, final int requestCode, final String path,
            final JSONObject body) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = call(HttpMethod.POST, path, AccessToken.getCurrentAccessToken(),
                        null, body);
                final Intent data = new Intent();
                if (response.getError() != null) {
                    data.putExtra(EXTRA_ERROR, response.getError().toString());
                } else {
                    data.putExtra(EXTRA_ID, response.getJSONObject().optString("id"));
                }
                answer(fragment, requestCode, Activity.RESULT_OK, data);
            }
        }, "graph-post").start();
    }

    /**
     * Delivers an activity result to the fragment on the main thread, unless it is gone or its
     * activity is finishing (such an activity gets no results).
     */
    public static void answer(final Fragment fragment, final int requestCode, final int resultCode,
            final Intent data) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (fragment.isAdded() && !fragment.getActivity().isFinishing()) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        });
    }

    @SuppressWarnings("deprecation") // Bundle.get: the parameters may be of any type
    private static String url(String path, AccessToken token, Bundle params) throws IOException {
        Context context = sContext;
        if (context == null) {
            throw new IOException("ParseFacebookUtils.initialize was not called");
        }
        int id = context.getResources().getIdentifier("facebook_graph_url", "string", context.getPackageName());
        if (id == 0) {
            throw new IOException("The app has no facebook_graph_url string");
        }
        StringBuilder url = new StringBuilder(context.getString(id));
        url.append(path.startsWith("/") ? path.substring(1) : path);
        char separator = path.contains("?") ? '&' : '?';
        if (params != null) {
            for (String key : params.keySet()) {
                url.append(separator).append(encode(key)).append('=').append(encode(String.valueOf(params.get(key))));
                separator = '&';
            }
        }
        if (token != null) {
            url.append(separator).append("access_token=").append(encode(token.getToken()));
        }
        return url.toString();
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
