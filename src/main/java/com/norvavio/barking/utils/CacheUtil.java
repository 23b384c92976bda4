package com.norvavio.barking.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.norvavio.barking.database.DatabaseManager;
import com.norvavio.barking.model.chat.Chat;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.parse.ParseChat;
import com.norvavio.barking.model.parse.ParseHop;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * App state shared by the screens for the life of the process: the current hop and its bar, where
 * the hop started, the current chat and its match. The meet-someone tutorial flag is kept in
 * SharedPreferences so it outlives the process.
 */
public class CacheUtil {

    private static final String PREFERENCES = "barking_cache";
    private static final String KEY_VISITED_MEET_SOMEONE = "visitedMeetSomeone";

    /** Upper bound of friends fetched in one query. */
    private static final int FRIENDS_LIMIT = 1000;

    private static CacheUtil sInstance;

    /** Friends per user objectId, kept until clearFriends(). */
    private static final Map<String, List<ParseUser>> sFriends = new HashMap<String, List<ParseUser>>();

    private final SharedPreferences mPreferences;

    private volatile ParseHop mActualHop;
    private volatile Location mCurrentHopLocation;
    private volatile ParseChat mChat;
    private volatile ParseUser mUserMatch;
    private volatile boolean mChatInviter;
    private volatile boolean mRemoveNotifications;

    private CacheUtil(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized CacheUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CacheUtil(context.getApplicationContext());
        }
        return sInstance;
    }

    /*
     * Hop
     */

    public ParseHop getActualHop() {
        return mActualHop;
    }

    /**
     * The bar comes with the hop, so null clears both.
     */
    public void setActualHop(ParseHop hop) {
        mActualHop = hop;
    }

    /**
     * The bar of the current hop, or null without a hop.
     */
    public ParseBar getActualBar() {
        ParseHop hop = mActualHop;
        return hop != null ? hop.getBar() : null;
    }

    public Location getCurrentHopLocation() {
        return mCurrentHopLocation;
    }

    public void setCurrentHopLocation(Location location) {
        mCurrentHopLocation = location;
    }

    /**
     * A null point clears the location.
     */
    public void setCurrentHopLocation(ParseGeoPoint point) {
        Location location = null;
        if (point != null) {
            location = new Location("parse");
            location.setLatitude(point.getLatitude());
            location.setLongitude(point.getLongitude());
        }
        mCurrentHopLocation = location;
    }

    /*
     * Chat
     */

    public ParseChat getChat() {
        return mChat;
    }

    public void setChat(ParseChat chat) {
        mChat = chat;
    }

    public ParseUser getUserMatch() {
        return mUserMatch;
    }

    public void setUserMatch(ParseUser user) {
        mUserMatch = user;
    }

    public boolean isChatInviter() {
        return mChatInviter;
    }

    public void setIsChatInviter(boolean inviter) {
        mChatInviter = inviter;
    }

    /**
     * The newest local row of the current chat for the logged-in user, or null when no chat is
     * cached, it has no row yet, or the database cannot be read.
     */
    public Chat getPersistedChat() {
        ParseChat chat = mChat;
        if (chat == null || chat.getObjectId() == null) {
            return null;
        }
        try {
            Where<Chat, Integer> where = DatabaseManager.getHelper().getChatDao().queryBuilder()
                    .orderBy("id", false)
                    .where().eq("chatId", new SelectArg(chat.getObjectId()));
            ParseUser user = ParseUser.getCurrentUser();
            if (user != null && user.getObjectId() != null) {
                where.and().eq("userId", new SelectArg(user.getObjectId()));
            }
            return where.queryForFirst();
        } catch (SQLException e) {
            DebugUtil.log(e);
            return null;
        }
    }

    /*
     * Flags
     */

    public boolean haveToRemoveNotification() {
        return mRemoveNotifications;
    }

    /**
     * When true, the next notification refresh clears the drawer notifications instead of
     * reloading them.
     */
    public void shouldRemoveNotifications(boolean remove) {
        mRemoveNotifications = remove;
    }

    public boolean haveVisitedMeedSomeone() {
        return mPreferences.getBoolean(KEY_VISITED_MEET_SOMEONE, false);
    }

    public void visitedMeetSomeone(boolean visited) {
        mPreferences.edit().putBoolean(KEY_VISITED_MEET_SOMEONE, visited).apply();
    }

    /*
     * Friends
     */

    /**
     * Hands the user's BarKing friends (the "friendsBarking" relation) to the callback, each time
     * in a new list. On the main thread the callback always runs later, on the main thread. From a
     * background thread the query runs right there and the callback runs before this returns.
     * Results are cached until clearFriends().
     */
    public static void getFriends(ParseUser user, final FindCallback<ParseUser> callback) {
        final String userId = user.getObjectId();
        final List<ParseUser> cached;
        synchronized (sFriends) {
            cached = sFriends.get(userId);
        }
        boolean onMainThread = Looper.myLooper() == Looper.getMainLooper();

        if (cached != null) {
            if (onMainThread) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.done(new ArrayList<ParseUser>(cached), null);
                    }
                });
            } else {
                callback.done(new ArrayList<ParseUser>(cached), null);
            }
            return;
        }

        ParseQuery<ParseUser> query = user.<ParseUser>getRelation("friendsBarking").getQuery();
        query.setLimit(FRIENDS_LIMIT);

        if (onMainThread) {
            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> friends, ParseException e) {
                    if (e == null) {
                        keepFriends(userId, friends);
                        callback.done(new ArrayList<ParseUser>(friends), null);
                    } else {
                        callback.done(null, e);
                    }
                }
            });
        } else {
            List<ParseUser> friends;
            try {
                friends = query.find();
            } catch (ParseException e) {
                callback.done(null, e);
                return;
            }
            keepFriends(userId, friends);
            callback.done(new ArrayList<ParseUser>(friends), null);
        }
    }

    /**
     * Drops the cached friends, so the next getFriends asks the server.
     */
    public static void clearFriends() {
        synchronized (sFriends) {
            sFriends.clear();
        }
    }

    private static void keepFriends(String userId, List<ParseUser> friends) {
        if (userId == null) {
            return;
        }
        synchronized (sFriends) {
            sFriends.put(userId, new ArrayList<ParseUser>(friends));
        }
    }

}
