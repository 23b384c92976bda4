/*
 * ChatMessage is an ORMLite row for one line of a chat, linked to a local Chat row. persistMessage
 * stores an incoming message from a JSON payload under the chat currently held in the cache,
 * stamped with the time it is received.
 */
package com.norvavio.barking.model.chat;

import android.content.Context;

import com.norvavio.barking.database.DatabaseManager;
import com.norvavio.barking.utils.CacheUtil;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage {
    @DatabaseField(generatedId = true)
    private long id;

    /**
     * With foreignAutoCreate false, the linked Chat must already have a row, because only its id
     * is stored here.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoCreate = false)
    private Chat chat;

    @DatabaseField(canBeNull = false, unique = false)
    private Boolean isMe;

    @DatabaseField(dataType = DataType.LONG_STRING, canBeNull = false, unique = false)
    private String message;

    @DatabaseField(canBeNull = false, unique = false)
    private Date hour;

    public ChatMessage() {
	// ORMLITE needs this empty constructor
    }

    public ChatMessage(Chat chat, Boolean isMe, String message, Date hour) {
	this.chat = chat;
	this.isMe = isMe;
	this.message = message;
	this.hour = hour;
    }

    public boolean isMe() {
	return isMe;
    }

    public void setMe(Boolean isMe) {
	this.isMe = isMe;
    }

    public String getMessage() {
	return message;
    }

    public void setMessage(String message) {
	this.message = message;
    }

    public Date getHour() {
	return hour;
    }

    public void setHour(Date hour) {
	this.hour = hour;
    }

    public static void persistMessage(Context context, JSONObject json)
	    throws JSONException {
	Chat chat = CacheUtil.getInstance(context).getPersistedChat();
	// When no persisted chat is cached, the message is dropped without any error.
	if (chat != null) {
	    // Uses "msg" when present and otherwise falls back to "alert"; getString throws
	    // JSONException if "alert" is also missing.
	    final String raw = json.getString(json.has("msg") ? "msg" : "alert");
	    // Drops everything up to the first colon, so "x: hi" becomes " hi" with its leading space;
	    // with no colon, indexOf gives -1 and the whole string is kept.
	    final String message = raw.substring(raw.indexOf(":") + 1);
	    // Stored as received from the other side, with the local receive time as its timestamp.
	    ChatMessage msg = new ChatMessage(chat, false, message, new Date());
	    try {
		DatabaseManager.getHelper().getChatMessageDao().create(msg);
	    } catch (SQLException e) {
		// A database failure is printed and not rethrown, so the caller cannot tell that the
		// message was lost.
		e.printStackTrace();
	    }
	}
    }

}
