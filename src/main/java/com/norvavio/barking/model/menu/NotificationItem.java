/*
 * Turns a stored notification into the text and icon shown for it in the drawer. setByType parses
 * the data JSON. A "from" key marks a chat message whose text names the sender. Otherwise the type
 * picks a string resource and icon, and the alert's loc-args fill its placeholders. auxCounter
 * starts at one and grows through sumCount.
 */
package com.norvavio.barking.model.menu;

import android.content.Context;

import com.norvavio.barking.R;
import com.norvavio.barking.model.parse.ParseNotification;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a representation of an Item in the Notification Drawer
 */

public class NotificationItem extends DrawerItem {
    /**
     * Starts at 1 for this item itself, and sumCount adds to it, so sumCount(2) gives 3.
     */
    private int auxCounter = 1;
    /**
     * Drawable resource id. It stays 0 until setByType or setNotificationIcon sets one.
     */
    private int notificationIcon;

    public void setNotificationIcon(int notificationIcon) {
        this.notificationIcon = notificationIcon;
    }

    public Notification getNotification() {
        return simpleNotification;
    }

    public void setNotification(Notification simpleNotification) {
        this.simpleNotification = simpleNotification;
    }

    private Notification simpleNotification;

    public int getAuxCounter() {
        return auxCounter;
    }

    public void sumCount(int auxCounter) {
        this.auxCounter += auxCounter;
    }

    public int getNotificationIcon() {
        return notificationIcon;
    }

    /**
     * The notification is kept before parsing, so it stays set even when this throws. Without
     * "from", the data must hold an "alert" object or getJSONObject throws JSONException. Types
     * with no branch here leave the name and icon unchanged.
     */
    public void setByType(Context context, Notification notification) throws JSONException {
        simpleNotification = notification;
        JSONObject json = new JSONObject(notification.getData());
        String message = null;
        List<String> messageArgs = new ArrayList<>();

        if (!json.has("from")) {
            // The loc-args are passed in order to the resource's format placeholders, so args
            // ["X","Y"] fill the first and second placeholder. String.format ignores extra args
            // and throws when there are too few.
            if (json.getJSONObject("alert").has("loc-args")) {
                JSONArray args = json.getJSONObject("alert").getJSONArray("loc-args");

                for (int i = 0; i < args.length(); ++i) {
                    String arg = args.getString(i);
                    messageArgs.add(arg);
                }
            }

            if (notification.getType().equals(ParseNotification.Type.BAR_INVITE)) {
                message = context.getString(R.string.notification_bar_invite);
                setNotificationIcon(R.drawable.ic_map_notification);
            }
            else if (notification.getType().equals(ParseNotification.Type.FRIEND_REQUEST)) {
                // Reads friendRequestAccepted from a fresh parse of the same data. A missing key
                // throws JSONException.
                if (!new JSONObject(notification.getData()).getBoolean("friendRequestAccepted"))
                    message = context.getString(R.string.notification_friend_request);
                else
                    message = context.getString(R.string.notification_request_accept);

                setNotificationIcon(R.drawable.ic_friend_notification);
            }
            else if (notification.getType().equals(ParseNotification.Type.CHAT_EXITED)) {
                message = context.getString(R.string.notification_chat_exited);
                setNotificationIcon(R.drawable.ic_chat_notification);
            }
            else if (notification.getType().equals(ParseNotification.Type.CHAT_INVITE)) {
                message = context.getString(R.string.notification_chat_invite);
                setNotificationIcon(R.drawable.ic_chat_notification);
            }
            else if (notification.getType().equals(ParseNotification.Type.CHAT_ACCEPTED)) {
                message = context.getString(R.string.notification_chat_accepted);
                setNotificationIcon(R.drawable.ic_chat_notification);
            }
            else if (notification.getType().equals(ParseNotification.Type.CHAT_REJECTED)) {
                message = context.getString(R.string.notification_chat_rejected);
                setNotificationIcon(R.drawable.ic_chat_notification);
            }

            // Skipped for unknown types, so the item name keeps its earlier value.
            if (message != null) {
                message = String.format(message, messageArgs.toArray());
                setItemName(message);
            }
        } else {
            // Chat messages ignore the alert and format only the sender value taken from "from".
            message = context.getString(R.string.notification_message);
            message = String.format(message, json.getString("from"));
            setItemName(message);
            setNotificationIcon(R.drawable.ic_chat_notification);
        }
    }
}
