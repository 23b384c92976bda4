/*
 * Chat is an ORMLite row that records, on the device, a Parse chat the current user took part in,
 * and its static helpers keep that row, the server ParseChat and the app cache in step. parseChat
 * restores the cache from the first local row not marked ended, or marks every such row ended when
 * the server no longer returns that chat. persistMatchChat links a server chat to the current
 * user's "chats" relation and caches it, and persistChat then writes a local row for the cached
 * chat. cancelChat and exitChat flag the cached local row as exited, and endUpAllChats marks every
 * open row ended. The "ended" column decides which rows count as the current chat.
 */
package com.norvavio.barking.model.chat;

import android.content.Context;

import com.norvavio.barking.database.DatabaseManager;
import com.norvavio.barking.model.parse.ParseChat;
import com.norvavio.barking.utils.CacheUtil;
import com.j256.ormlite.field.DatabaseField;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Chat {
    /**
     * Assigned by the database on create, so it is 0 on an instance that has not been inserted.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Holds the Parse objectId of the chat; it is not unique, so several rows can share one chat.
     */
    @DatabaseField(canBeNull = false, unique = false)
    private String chatId;

    @DatabaseField(canBeNull = false, unique = false)
    private String userId;

    /**
     * persistChat always stores false here.
     */
    @DatabaseField(canBeNull = false, unique = false)
    private Boolean isInviter;

    @DatabaseField(canBeNull = false)
    private Boolean ended;
    
    @DatabaseField(canBeNull = false)
    private Boolean matchExited;

    public Chat() {
	// ORMLITE needs
    }

    public Integer getId() {
	return id;
    }
    
    public Boolean getMatchExited() {
	// Returns false when the field is unset, for example on an instance built by the no-arg
	// constructor.
	return matchExited == null ? false : matchExited;
    }

    public void setMatchExited(Boolean matchExited) {
        this.matchExited = matchExited;
    }

    public Chat(String chatId, String userId, Boolean isInviter) {
	this.chatId = chatId;
	this.userId = userId;
	this.isInviter = isInviter;
	this.ended = false; // default is always false

	this.matchExited = false; // default is always false
    }

    public String getChatId() {
	return chatId;
    }

    public void setChatId(String chatId) {
	this.chatId = chatId;
    }

    /**
     * Returns the raw field, which can be null on an instance built by the no-arg constructor.
     */
    public Boolean isEnded() {
	return ended;
    }

    public void setEnded(Boolean ended) {
	this.ended = ended;
    }

    public String getUserId() {
	return userId;
    }

    public void setUserId(String userId) {
	this.userId = userId;
    }

    public Boolean isInviter() {
	return isInviter;
    }

    public void setInviter(Boolean isInviter) {
	this.isInviter = isInviter;
    }

    public Boolean getEnded() {
	return ended;
    }

    /**
     * Returns null unless a chat with this id exists and has neither endedAt nor cancelled;
     * both users are included so they can be read without another fetch.
     */
    public static ParseChat findChat(String chatId) throws ParseException {
	ParseQuery<ParseChat> chatQuery = new ParseQuery<ParseChat>(
		ParseChat.class);
	chatQuery.include("userSent");
	chatQuery.include("userReceived");
	chatQuery.whereEqualTo("objectId", chatId);
	chatQuery.whereDoesNotExist("endedAt");
	chatQuery.whereDoesNotExist("cancelled");
	// find runs synchronously, so this call blocks the calling thread until the server replies.
	List<ParseChat> chats = chatQuery.find();
	return (chats.size() > 0 ? chats.get(0) : null);
    }

    public static void parseChat(Context context) {
	try {
	    List<Chat> chats = DatabaseManager.getHelper().getChatDao()
		    .queryForEq("ended", false);

	    if (chats.size() > 0) {
		ParseChat chat = findChat(chats.get(0).getChatId());

		if (chat != null && !chat.containsKey("cancelled")
			&& !chat.containsKey("endedAt")) {
		    CacheUtil.getInstance(context).setChat(chat);

		    boolean isInvite = false;
		    // The current user counts as inviter when they are the chat's "userSent"; the cached
		    // inviter flag is written only in that case.
		    if (chat.getParseUser("userSent").getObjectId()
			    .equals(ParseUser.getCurrentUser().getObjectId())) {
			isInvite = true;
			CacheUtil.getInstance(context).setIsChatInviter(isInvite);
		    }

		    // The match is the other party, for example "userReceived" when the current user sent
		    // the invite.
		    CacheUtil.getInstance(context).setUserMatch(
			    (isInvite ? chat
				    .getParseUser("userReceived") : chat
				    .getParseUser("userSent")));
		} else {
		    // it's ended
		    for (Chat actualChat : chats) {
			actualChat.setEnded(true);
			DatabaseManager.getHelper().getChatDao()
				.update(actualChat);
		    }
		}
	    }
	} catch (Exception e) {
	    // Any failure, server or database, is printed and dropped, leaving the cache as it was.
	    e.printStackTrace();
	}
    }
    
    public static ParseChat persistMatchChat(Context context, JSONObject data) throws JSONException, ParseException {
	// Without a "chatId", or when no open chat matches it, nothing changes and null is returned.
	if (data.has("chatId")) {
	    ParseChat chat = Chat.findChat(data.getString("chatId"));

	    if (chat != null) {
		ParseUser user = ParseUser.getCurrentUser();

		ParseRelation<ParseChat> relationChats = user
			.getRelation("chats");
		relationChats.add(chat);

		// The relation is saved in the background and its result is not checked; the chat is
		// cached without waiting for the save.
		user.saveInBackground();

		CacheUtil.getInstance(context).setChat(chat);

		return chat;
	    }
	}
	return null;
    }

    public static void cancelChat(Context context) {
	ParseChat chat = CacheUtil.getInstance(context).getChat();
	if (chat != null) {
	    // This sets the flag only on the cached object; no save of the ParseChat happens in this
	    // method or in exitChat.
	    chat.put("cancelled", true);
	    exitChat(context);
	}
    }
    
    public static void exitChat(Context context) {
	try {
	    // Works on the local row kept in the cache, not on the ParseChat.
	    Chat chat = CacheUtil.getInstance(context).getPersistedChat();
	    if (chat != null) {
		chat.setMatchExited(true);
		DatabaseManager.getHelper().getChatDao().update(chat);
	    }
	} catch (SQLException e) {
	    e.printStackTrace();
	}
    }

    public static void persistChat(Context context) {
	try {
	    ParseChat parseChat = CacheUtil.getInstance(context).getChat();
	    if (parseChat != null) {
		// A new row starts with isInviter false and with ended and matchExited false.
		final Chat chat = new Chat(parseChat.getObjectId(),
			ParseUser.getCurrentUser().getObjectId(), false);
		if (parseChat.has("cancelled")) {
		    // A chat that is already cancelled is stored as exited from the start.
		    chat.setMatchExited(true); // if it's cancelled
		}
		// create inserts a new row on every call; since chatId is not unique, calling this twice
		// for one chat gives two rows.
		DatabaseManager.getHelper().getChatDao().create(chat);
	    }
	} catch (SQLException e) {
	    e.printStackTrace();
	}
    }

    public static void endUpAllChats() {
	try {
	    List<Chat> chats = DatabaseManager.getHelper().getChatDao()
		    .queryForEq("ended", false);
	    for (Chat chatPersistent : chats) {
		chatPersistent.setEnded(true);
		// Each row is updated on its own, so a failure midway leaves earlier rows ended and later
		// ones open.
		DatabaseManager.getHelper().getChatDao().update(chatPersistent);
	    }
	} catch (SQLException e) {
	    e.printStackTrace();
	}
    }
    
}
