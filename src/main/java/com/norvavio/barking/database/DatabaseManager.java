package com.norvavio.barking.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.norvavio.barking.model.chat.Chat;
import com.norvavio.barking.model.chat.ChatMessage;
import com.norvavio.barking.model.menu.Notification;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's local database: drawer notifications, chats and chat messages. One helper serves the
 * whole process; init must run once (MenuActivity does it) before any getHelper call.
 */
public class DatabaseManager extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "barking.db";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseManager sHelper;

    private DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates the process-wide helper. Later calls keep the first one.
     */
    public static synchronized void init(Context context) {
        if (sHelper == null) {
            sHelper = new DatabaseManager(context.getApplicationContext());
        }
    }

    /**
     * @throws IllegalStateException when init has not been called in this process
     */
    public static synchronized DatabaseManager getHelper() {
        if (sHelper == null) {
            throw new IllegalStateException("DatabaseManager.init(Context) has not been called");
        }
        return sHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Notification.class);
            TableUtils.createTable(connectionSource, Chat.class);
            TableUtils.createTable(connectionSource, ChatMessage.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The tables only hold what can be fetched again, so an upgrade starts them over.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
            int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, ChatMessage.class, true);
            TableUtils.dropTable(connectionSource, Chat.class, true);
            TableUtils.dropTable(connectionSource, Notification.class, true);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        onCreate(database, connectionSource);
    }

    public Dao<Notification, Integer> getNotificationDao() throws SQLException {
        return getDao(Notification.class);
    }

    public Dao<Chat, Integer> getChatDao() throws SQLException {
        return getDao(Chat.class);
    }

    public Dao<ChatMessage, Long> getChatMessageDao() throws SQLException {
        return getDao(ChatMessage.class);
    }

}
