/*
 * Fetches a route between two points from a directions web service and turns it into a list of
 * LatLng. traceRoute builds the request URL and runs a BackgroundJob, which downloads the JSON,
 * takes the first route's overview_polyline and decodes it with decodePolyline. onPostExecute then
 * calls onFailure for a null or empty list and onSuccess otherwise, on the main thread.
 */
package com.norvavio.barking.utils;

import android.os.AsyncTask;

import com.norvavio.barking.R;
import com.norvavio.barking.core.NorvavioApplication;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public final class RouteUtil {

    public interface ResponseCallback {
        void onSuccess(List<LatLng> route);
        void onFailure();
    }

    /**
     * The callback must be non-null, because onPostExecute calls it without a check.
     */
    public void traceRoute(LatLng start, LatLng end, ResponseCallback callback) {
        String routeUrl = getUrl(start, end);
        new BackgroundJob(routeUrl, callback).execute();
    }

    private class BackgroundJob extends AsyncTask<Void, Void, List<LatLng>> {
        private final ResponseCallback mCallback;
        private final String mUrl;

        public BackgroundJob(String url, ResponseCallback callback) {
            super();
            mUrl = url;
            mCallback = callback;
        }

        @Override
        protected List<LatLng> doInBackground(Void... voids) {
            try {
                OkHttpClient client = new OkHttpClient();
                HttpURLConnection connection = client.open(new URL(mUrl));
                String response;
                // The stream and the connection are released whether or not the read succeeds.
                try {
                    InputStream is = connection.getInputStream();
                    response = IOUtils.toString(is, "UTF-8");
                    is.close();
                } finally {
                    connection.disconnect();
                }

                JSONObject jResponse = new JSONObject(response);
                if (!jResponse.has("routes")) {
                    return null;
                }

                // A routes array that is present but empty makes getJSONObject(0) throw. The catch
                // turns that into null, and so into onFailure.
                JSONObject routes = jResponse.getJSONArray("routes").getJSONObject(0);
                if (!routes.has("overview_polyline")) {
                    return null;
                }

                JSONObject polyLineJObj = routes.getJSONObject("overview_polyline");
                String points = polyLineJObj.getString("points");
                return decodePolyline(points);
            } catch (Exception e) {
                // Network, parse and decode errors are logged and reported as failure, never
                // thrown to the caller.
                DebugUtil.log(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<LatLng> latLngs) {
            if (latLngs == null || latLngs.isEmpty()) {
                mCallback.onFailure();
                return;
            }
            mCallback.onSuccess(latLngs);
        }
    }

    /**
     * Decodes the encoded polyline format, in which each point is a latitude and longitude delta
     * from the previous point. Each character minus 63 gives a chunk: bit 0x20 means more chunks
     * follow, and the low 5 bits are stacked least significant first. An odd result is negative
     * and is inverted. Example: '@' gives 1, which is odd, so the delta is ~0 = -1, that is
     * -0.00001 degrees; '?' gives 0.
     */
    private static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> poly = new ArrayList<>();
        int index = 0;
        int len = encoded.length();
        // Running totals in units of 1e-5 degrees; each pair adds to them, so every point depends
        // on all the earlier ones.
        int lat = 0;
        int lng = 0;

        // The input must hold complete latitude/longitude pairs. A truncated string makes charAt
        // run past the end and throw, which the caller turns into failure.
        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlat = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
            lng += dlng;

            // Example: a latitude total of 3850000 becomes 38.5 degrees.
            LatLng p = new LatLng((double) lat / 1E5, (double) lng / 1E5);
            poly.add(p);
        }

        return poly;
    }

    /**
     * The base URL comes from a string resource; coordinates use Java's default double text.
     */
    private static String getUrl(LatLng origin, LatLng dest) {
        // Origin of route
        String str_origin = "origin=" + origin.latitude + "," + origin.longitude;

        // Destination of route
        String str_dest = "destination=" + dest.latitude + "," + dest.longitude;

        // Sensor enabled
        String sensor = "sensor=false";

        // Building the parameters to the web service
        String parameters = str_origin + "&" + str_dest + "&" + sensor;

        // Output format
        String output = "json";

        // Building the url to the web service
        return NorvavioApplication.instance.getString(R.string.maps_api_url) + "directions/" + output + "?&" + parameters;
    }
}
