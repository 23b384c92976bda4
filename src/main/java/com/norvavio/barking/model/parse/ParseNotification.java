/*
 * Handles a pushed Parse "Notification" row as it arrives. processNotification reads the current
 * chat from the shared cache once. It then acts by type, updating the friends cache or the local
 * chat state, and may send a broadcast carrying the data JSON for an open screen to act on. It
 * returns a Notification for the drawer, or null. When the matching screen is active it gets the
 * broadcast and no drawer item is made.
 */
package com.norvavio.barking.model.parse;

import android.content.Context;
import android.content.Intent;

import com.norvavio.barking.activity.ChatActivity;
import com.norvavio.barking.activity.MeetPeopleActivity;
import com.norvavio.barking.model.chat.Chat;
import com.norvavio.barking.model.chat.ChatMessage;
import com.norvavio.barking.model.menu.Notification;
import com.norvavio.barking.utils.CacheUtil;
import com.parse.ParseClassName;
import com.parse.ParseObject;

import org.json.JSONException;
import org.json.JSONObject;

@ParseClassName("Notification")
public class ParseNotification extends ParseObject {

    /*
     * Getters
     */

    public String getUserId() {
        return getString("userId");
    }

    public String getType() {
        return getString("type");
    }

    public JSONObject getData() {
        return getJSONObject("data");
    }

    /**
     * Both helpers build a broadcast with a fixed action and put the data JSON, as text, under the
     * given extra name. They differ only in the action.
     */
    private Intent getMeetPeopleIntent(String dataName) {
        Intent intent = new Intent("com.norvavio.barking.MEET_PEOPLE_ACTION");
        intent.putExtra(dataName, getData().toString());
        return intent;
    }

    private Intent getMessageIntent(String dataName) {
        Intent intent = new Intent("com.norvavio.barking.CHAT_ACTION");
        intent.putExtra(dataName, getData().toString());
        return intent;
    }

    /*
     * Methods
     */

    // handles the notification by type and returns the item for the notification drawer, or null
    public Notification processNotification(Context context) throws JSONException {
        Intent broadcastIntent = null;
        Notification notificationItem = null;
        CacheUtil cacheUtil = CacheUtil.getInstance(context);
        // Read once. The branches below act on this snapshot, even after setChat(null) clears the
        // cache.
        ParseChat chat = cacheUtil.getChat();

        /*
         * Type checking routines
         */

        // FRIEND REMOVED
        if(getType().equals(ParseNotification.Type.FRIEND_REMOVED)) {
            CacheUtil.clearFriends();
        }

        // FRIEND REQUEST
        else if (getType().equals(ParseNotification.Type.FRIEND_REQUEST)) {
            // org.json throws JSONException when friendRequestAccepted is missing, before any item
            // is built.
            if(getData().getBoolean("friendRequestAccepted")) {
                // if some other user already accepted our friend request, clear the friends cache
                CacheUtil.clearFriends();
            }
            notificationItem = new Notification(this);
        }

        // CHAT EXITED
        else if (getType().equals(ParseNotification.Type.CHAT_EXITED)) {
            // Only an accepted chat is exited. An exit for a pending or absent chat is dropped
            // with no broadcast.
            if (chat != null && chat.getBoolean("accepted")) {
                Chat.exitChat(context);
                broadcastIntent = getMessageIntent("EXITED_DATA");
                if(!ChatActivity.isActive)
                    notificationItem = new Notification(this);
            }
        }

        // CHAT MESSAGE
        else if (getType().equals(ParseNotification.Type.CHAT_MESSAGE)) {
            if(chat != null) {
                // The message is stored before the broadcast is built. With no cached chat it is
                // neither stored nor announced.
                ChatMessage.persistMessage(context, getData());
                broadcastIntent = getMessageIntent("MESSAGE_DATA");
                if(!ChatActivity.isActive)
                    notificationItem = new Notification(this);
            }
        }

        // CHAT INVITATION
        else if (getType().equals(ParseNotification.Type.CHAT_INVITE)) {
            // if already has an accepted chat, discard.
            if(chat == null || !chat.getBoolean("accepted")) {
                // A failure to persist the invite is printed and swallowed. The broadcast is built
                // after the persist, so then none is sent and no item is returned.
                try {
                    Chat.persistMatchChat(context, getData());
                    broadcastIntent = getMeetPeopleIntent("INVITE_DATA");
                    if(!MeetPeopleActivity.isActive)
                        notificationItem = new Notification(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // CHAT ACCEPTED OR REJECTED
        else if (getType().equals(ParseNotification.Type.CHAT_ACCEPTED)
                || getType().equals(ParseNotification.Type.CHAT_REJECTED)) {
            // Responses for a chat that is already cancelled or ended are ignored.
            if(chat != null && !chat.containsKey("cancelled") && !chat.containsKey("endedAt")) {
                // For example, chatRejected puts false, and the read below sees it at once. The
                // chat is then dropped from the cache and all chats are ended, while the
                // background save is not awaited.
                chat.put("accepted", getType().equals(ParseNotification.Type.CHAT_ACCEPTED));
                chat.saveInBackground();
                // if is rejected, remove chat
                if (!chat.getBoolean("accepted")) {
                    cacheUtil.setChat(null);
                    Chat.endUpAllChats();
                }
                broadcastIntent = getMeetPeopleIntent("RESPONSE_DATA");
                if(!MeetPeopleActivity.isActive)
                    notificationItem = new Notification(this);
            }
        }

        // CHAT CANCELLED
        else if (getType().equals(ParseNotification.Type.CHAT_CANCELLED)) {
            // Cancelling always runs, but no drawer item is made. When ChatActivity is not active,
            // nothing is broadcast either.
            Chat.cancelChat(context);
            // If chat activity is focus, the activity will deal with the cancel interaction.
            if(ChatActivity.isActive)
                broadcastIntent = getMessageIntent("CANCELED_DATA");
        }

        // BAR INVITATION
        else if (getType().equals(ParseNotification.Type.BAR_INVITE)) {
            notificationItem = new Notification(this);
        }

        // The broadcast goes out before the method returns, whether or not an item is produced.
        if(broadcastIntent != null)
            context.sendBroadcast(broadcastIntent);

        if(notificationItem != null) {
            return notificationItem;
        } else {
            return null;
        }
    }

    /*
     * Types
     */


    public static class Type {

        /**
         * Compared against the row's "type" field. processNotification and the menu classes branch
         * on these values.
         */
        public static final String FRIEND_REMOVED = "removed";
        public static final String FRIEND_REQUEST = "friendRequest";

        public static final String CHAT_INVITE = "chatInvite";
        public static final String CHAT_ACCEPTED = "chatAccepted";
        public static final String CHAT_REJECTED = "chatRejected";
        public static final String CHAT_MESSAGE = "chatMessage";
        public static final String CHAT_CANCELLED = "chatCancelled";
        public static final String CHAT_EXITED = "chatExited";

        public static final String BAR_INVITE = "barInvite";

    }

    public static class Message {
        public static final String FRIEND_REQUEST_NOTIFICATION = "FRIEND_REQUEST_NOTIFICATION";
        public static final String FRIEND_REQUEST_ACCEPTED_NOTIFICATION = "FRIEND_REQUEST_ACCEPTED_NOTIFICATION";
        public static final String CHAT_NOTIFICATION_MSG = "CHAT_NOTIFICATION_MSG";
        public static final String CHAT_NOTIFICATION_POSITIVE_MSG = "CHAT_NOTIFICATION_POSITIVE_MSG";
        public static final String CHAT_NOTIFICATION_NEGATIVE_MSG = "CHAT_NOTIFICATION_NEGATIVE_MSG";
        public static final String CHAT_NOTIFICATION_EXITED_MSG = "CHAT_NOTIFICATION_EXITED_MSG";
        public static final String CHAT_CANCELLED_NOTIFICATION = "CHAT_CANCELLED_NOTIFICATION";
        public static final String ALERT_CHAT_CANCELLED = "ALERT_CHAT_CANCELLED";
        public static final String ERROR_CHAT_INVITATION = "ERROR_CHAT_INVITATION";
    }
}
