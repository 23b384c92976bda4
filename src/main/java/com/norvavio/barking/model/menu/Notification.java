/*
 * Stores one received push notification as a database row and turns a tap on it into navigation.
 * Rows are built from a Parse notification, keeping its type, target user id and data JSON as
 * text. processClickedNotification later parses that text again and reads the shared cache of the
 * current hop, match and chat to choose a screen. The cache must already hold the entries a type
 * needs, or the tap does nothing.
 */
package com.norvavio.barking.model.menu;

import android.content.Context;
import android.content.Intent;

import com.norvavio.barking.activity.ChatActivity;
import com.norvavio.barking.activity.LocalDetailActivity;
import com.norvavio.barking.activity.MeetPeopleActivity;
import com.norvavio.barking.activity.MenuActivity;
import com.norvavio.barking.fragment.FriendsFragment;
import com.norvavio.barking.model.parse.ParseNotification;
import com.norvavio.barking.model.user.UserParcel;
import com.norvavio.barking.utils.CacheUtil;
import com.j256.ormlite.field.DatabaseField;

import org.json.JSONObject;

public class Notification {
    /**
     * Assigned by the database on insert, so it stays 0 on an object that was never saved.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(canBeNull = false, unique = false)
    private String type;
    @DatabaseField(canBeNull = false, unique = false)
    private String userId;
    @DatabaseField(canBeNull = false, unique = false)
    private String data;

    public Notification(ParseNotification parseNotification) {
        this.type = parseNotification.getType();
        this.userId = parseNotification.getUserId();
        // Stored as JSON text. getData() returns this string, and later code parses it back with
        // new JSONObject.
        this.data = parseNotification.getData().toString();
    }

    /**
     * ORMLite builds rows through this no-argument constructor, then fills the fields.
     */
    public Notification() {

    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Picks at most one action by type. A chat message or exit opens the chat with the current bar
     * and match. An accept or invite opens the meet-people screen, and a reject opens it with only
     * the bar. A bar invite opens the bar detail for the barId in the data. A friend request swaps
     * the menu's fragment, but only when called from MenuActivity. Types whose cache entries are
     * missing fall through and nothing happens.
     */
    public void processClickedNotification(Context caller){
        CacheUtil cache = CacheUtil.getInstance(caller);
        Intent intent = null;

        // Any exception is printed and swallowed, including a null type or a data string without
        // chatId or barId. An intent built before the failure is still started, just without that
        // extra.
        try {
            if ((getType().equals(ParseNotification.Type.CHAT_MESSAGE) || getType().equals(ParseNotification.Type.CHAT_EXITED)) && cache.getActualHop() != null && cache.getUserMatch() != null && cache.getChat() != null) {
                //Notification from a message in chat
                intent = new Intent(caller, ChatActivity.class);
                intent.putExtra("bar", cache.getActualHop().getBar());
                intent.putExtra("userMatch", new UserParcel(cache.getUserMatch()));
            } else if (getType().equals(ParseNotification.Type.CHAT_ACCEPTED) && cache.getActualHop() != null && cache.getUserMatch() != null && cache.getChat() != null) {
                intent = new Intent(caller, MeetPeopleActivity.class);
                intent.putExtra("bar", cache.getActualHop().getBar());
                intent.putExtra("chatId", cache.getChat().getObjectId());
                intent.putExtra("response", true);
            } else if (getType().equals(ParseNotification.Type.CHAT_INVITE) && cache.getActualHop() != null && cache.getChat() != null) {
                intent = new Intent(caller, MeetPeopleActivity.class);
                intent.putExtra("bar", cache.getActualHop().getBar());
                intent.putExtra("matchFound", true);
                intent.putExtra("chatId", new JSONObject(getData()).getString("chatId"));
            } else if (getType().equals(ParseNotification.Type.CHAT_REJECTED) && cache.getActualHop() != null) {//Rejected chatinvite
                intent = new Intent(caller, MeetPeopleActivity.class);
                intent.putExtra("bar", cache.getActualHop().getBar());
            } else if (getType().equals(ParseNotification.Type.BAR_INVITE)) {
                intent = new Intent(caller, LocalDetailActivity.class);
                JSONObject jsonObj = new JSONObject(getData());
                intent.putExtra("barId", jsonObj.getString("barId"));
            } else if (getType().equals(ParseNotification.Type.FRIEND_REQUEST) && caller instanceof MenuActivity){
                ((MenuActivity) caller).replace(FriendsFragment.newInstance(true));
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // Only the activity branches set intent. The friend-request branch acts directly and
        // leaves it null.
        if (intent != null)
            caller.startActivity(intent);
    }
}
