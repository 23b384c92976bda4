/*
 * Sends Parse push notifications to one user's installations and can record a send as a
 * ParseNotification row. getPushData builds the payload for each platform: the iOS one puts the
 * localised message under alert, the Android one puts it under msg and adds an action string. The
 * sendPushAndSave entry points build both payloads, then pass the iOS one to the five-argument
 * sendPush, the only one that may save, and the Android one to the two-argument sendPush. Each
 * call therefore stores at most one record.
 */
package com.norvavio.barking.utils;

import com.norvavio.barking.model.parse.ParseNotification;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushUtil {

    /**
     * Platform selectors for getPushData. Any value other than IOS gets the msg key, but only
     * ANDROID gets the action.
     */
    public static final int IOS = 1;
    public static final int ANDROID = 2;

    /**
     * Receives the save result; by the Parse SaveCallback convention, e is null on success.
     */
    public interface OnNotificationSave {
        public void onSave(ParseException e);
    }

    public static void sendPush(ParseUser otherUser,
                                 JSONObject jsonObject,
                                 final String notificationType,
                                 final boolean save,
                                 final OnNotificationSave listener) {
        // Targets iOS installations only. If the query helper returns null, nothing is sent and
        // nothing is saved, even when save is true.
        ParseQuery<ParseInstallation> query = GeneralUtil.getIosInstalationQuery();

        if (query != null) {
            query.whereEqualTo("user", otherUser);

            ParsePush push = new ParsePush();
            push.setData(jsonObject);
            push.setQuery(query);
            // The send result is not observed, and the record below is written whether or not
            // delivery succeeds.
            push.sendInBackground();

            if (save) {
                // Stores the iOS payload, keyed by the recipient's object id.
                addNotification(otherUser.getObjectId(), jsonObject, notificationType, listener);
            }
        }
    }

    public static void sendPush(ParseUser otherUser, JSONObject jsonObject) {

        // Android counterpart with the same user filter; it never saves a record.
        ParseQuery<ParseInstallation> query = GeneralUtil.getAndroidInstalationQuery();

        if (query != null) {
            query.whereEqualTo("user", otherUser);

            ParsePush push = new ParsePush();
            push.setData(jsonObject);
            push.setQuery(query);

            push.sendInBackground();
        }
    }

    public static void sendPushAndSaveListen(ParseUser otherUser,
                                 String locKey,
                                 final String notificationType,
                                 String[] args,
                                 Map<String, Object> customAttr,
                                 boolean save,
                                 OnNotificationSave listener) {

        // Both payloads come from the same inputs and differ only in the alert/msg key and the
        // Android action.
        JSONObject objectIOS = getPushData(locKey, IOS, args, customAttr);
        JSONObject objectAndroid = getPushData(locKey, ANDROID, args, customAttr);

        sendPush(otherUser, objectIOS, notificationType, save, listener);
        sendPush(otherUser, objectAndroid);
    }

    public static void sendPushAndSave(ParseUser otherUser,
                                                 String locKey,
                                                 final String notificationType,
                                                 String[] args,
                                                 Map<String, Object> customAttr,
                                                 boolean save) {

        JSONObject objectIOS = getPushData(locKey, IOS, args, customAttr);
        JSONObject objectAndroid = getPushData(locKey, ANDROID, args, customAttr);

        // Same as sendPushAndSaveListen with no listener, so the outcome of a save is not
        // reported.
        sendPush(otherUser, objectIOS, notificationType, save, null);
        sendPush(otherUser, objectAndroid);
    }

    public static void sendPushAndSave(ParseUser otherUser, final String notificationType, String customJson, boolean save) {
        JSONObject objectIOS = null;
        JSONObject objectAndroid = null;

        try {
            // Parsing the string twice gives two independent objects, so adding the action to the
            // Android one leaves the iOS payload untouched.
            objectIOS = new JSONObject(customJson);
            objectAndroid = new JSONObject(customJson);

            objectAndroid.put("action", "com.norvavio.barking.ACTION_PUSH");

        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // If parsing fails, objectIOS stays null and neither payload is sent.
            if (objectIOS != null) {
                PushUtil.sendPush(otherUser, objectIOS, notificationType, save, null);
                PushUtil.sendPush(otherUser, objectAndroid);
            }
        }
    }

    public static JSONObject getPushData(String locKey, int typeDevice, String[] args, Map<String, Object> customAttr) {
        JSONObject data = new JSONObject();
        JSONArray jsonArray;
        JSONObject jsonObject;

        try {

            // Without a locKey the payload has no alert or msg unless customAttr supplies one.
            if (locKey != null) {
                jsonObject = new JSONObject();
                jsonObject.put("loc-key", locKey);

                if (args != null && args.length > 0) {
                    jsonArray = new JSONArray();
                    for (String arg : args) {
                        jsonArray.put(arg);
                    }

                    jsonObject.put("loc-args", jsonArray);
                }

                // Example: locKey "X" with args {"a"} on iOS gives
                // {"alert":{"loc-key":"X","loc-args":["a"]}}; on Android the same object sits
                // under msg.
                data.put(typeDevice == IOS ? "alert" : "msg", jsonObject);
            }

            if (typeDevice == ANDROID) {
                data.put("action", "com.norvavio.barking.ACTION_PUSH");
            }

            if (customAttr != null) {
                // Custom entries are written after the built message. An alert entry replaces that
                // message under the platform's key, and any other key, including action,
                // overwrites what was set above.
                for (Map.Entry<String, Object> entry : customAttr.entrySet()){
                    if (entry.getKey().equals("alert")) {
                        data.put(typeDevice == IOS ? "alert" : "msg", entry.getValue());
                    } else data.put(entry.getKey(), entry.getValue());
                }
            }

        } catch (JSONException e) {
            // A JSON error stops the filling, and the object is returned with whatever was put so
            // far.
            e.printStackTrace();
        }

        return data;
    }

    public static void addNotification(String otherUserId, JSONObject jsonObject, String notificationType, final OnNotificationSave listener) {
        // userId is the recipient, type is the caller's category and data is the payload as sent.
        ParseNotification notification = new ParseNotification();
        notification.put("userId", otherUserId);
        notification.put("type", notificationType);
        notification.put("data", jsonObject);

        notification.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // The listener is optional; with null the save result is ignored.
                if (listener != null) listener.onSave(e);
            }
        });

    }
}
