/*
 * Reverse-geocodes a latitude/longitude pair off the main thread. getFromLocation starts a
 * FindLocation task, whose background step fetches a geocode JSON document over HTTP and keeps
 * only the country code and locality of the first result in an Android Address. That Address, or
 * null on any parse failure or empty result list, is handed to the OnFindAddress callback on the
 * main thread in onPostExecute.
 */
package com.norvavio.barking.utils;

import android.location.Address;
import android.os.AsyncTask;

import com.norvavio.barking.R;
import com.norvavio.barking.core.NorvavioApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocoderUtil {

    /**
     * Receives the Address built from the first result, or null when nothing could be parsed; it
     * is called on the main thread.
     */
    public interface OnFindAddress {
        public void onAddress(Address address);
    }

    /**
     * Returns at once and the callback fires later; AsyncTask requires execute to be called from
     * the main thread, so this method must be called there too.
     */
    public void getFromLocation(double latitude, double longitude, OnFindAddress onFindAddress) {
        new FindLocation(onFindAddress).execute(latitude, longitude);
    }

    private class FindLocation extends AsyncTask<Double, Void, Address> {

        private OnFindAddress onFindAddress;

        public FindLocation(OnFindAddress onFindAddress) {
            this.onFindAddress = onFindAddress;
        }

        @Override
        protected Address doInBackground(Double... params) {
            // Arguments arrive in the order given to execute: latitude first, then longitude.
            double latitude = params[0];
            double longitude = params[1];

            // Coordinates are appended with Java's default double formatting, for example
            // latlng=51.5,-0.12, so the parameter reads latitude then longitude.
            String url = NorvavioApplication.instance.getString(R.string.maps_api_url) + "geocode/json?latlng=" + latitude + "," + longitude + "&sensor=false&key=" + "YOUR_GOOGLE_MAPS_API_KEY";

            // Stays empty if the request fails; parsing an empty string then throws JSONException
            // below, so the task yields null.
            String response = "";
            HttpClient client = new DefaultHttpClient();

            try {
                HttpResponse httpResponse = client.execute(new HttpGet(url));
                HttpEntity entity = httpResponse.getEntity();

                BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));

                String buff;
                while ((buff = br.readLine()) != null) {
                    // Lines are joined with no separator; line breaks between JSON tokens are only
                    // whitespace, so dropping them leaves the parsed value unchanged.
                    response += buff;
                }
                br.close();

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes the connection this client opened, whether or not the read succeeded.
                client.getConnectionManager().shutdown();
            }

            JSONArray responseArray;
            try {
                JSONObject jsonObject = new JSONObject(response);

                // A missing results key throws and ends the task with null, the same as
                // unparseable text.
                responseArray = jsonObject.getJSONArray("results");
            } catch (JSONException e) {
                return null;
            }

            if (responseArray != null && responseArray.length() > 0) {

                // Only the country code and locality are set; every other Address field keeps its
                // default.
                Address addy = new Address(Locale.getDefault());

                try {
                    // Only the first result is read, and its address_components are scanned in
                    // order.
                    JSONArray jArray = responseArray.getJSONObject(0).getJSONArray("address_components");
                    if (jArray != null && jArray.length() > 0) {
                        for (int x =0; x < jArray.length(); x++) {
                            JSONObject value = jArray.getJSONObject(x);
                            JSONArray types = value.getJSONArray("types");

                            // A component can carry several types. Each matching type sets its
                            // field, so a later component of the same type overwrites an earlier
                            // one. Country takes short_name, the code, while locality takes
                            // long_name, the full name.
                            for (int i = 0; i < types.length(); i++) {
                                if (types.getString(i).equals("country")) {
                                    addy.setCountryCode(value.getString("short_name"));
                                } else if (types.getString(i).equals("locality")) {
                                    addy.setLocality(value.getString("long_name"));
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A single malformed component discards the whole address instead of returning
                    // a partial one.
                    e.printStackTrace();
                    return null;
                }

                return addy;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Address address) {
            // A null listener is allowed, and the result is then dropped.
            if (onFindAddress != null) {
                onFindAddress.onAddress(address);
            }
        }
    }
}
