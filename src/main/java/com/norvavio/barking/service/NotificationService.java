/*
 * Moves the current user's pending server-side notifications into the local database, then
 * broadcasts a NOTIFY intent so that listeners can refresh. This only happens while the app is in
 * the foreground and a user is logged in. Each fetched record is converted and stored locally when
 * the conversion gives a result, then deleted from the server.
 */
package com.norvavio.barking.service;

import android.app.IntentService;
import android.content.Intent;

import com.norvavio.barking.database.DatabaseManager;
import com.norvavio.barking.model.menu.Notification;
import com.norvavio.barking.model.parse.ParseNotification;
import com.norvavio.barking.receiver.BarKingPushReceiver;
import com.norvavio.barking.utils.DebugUtil;
import com.j256.ormlite.dao.Dao;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

public class NotificationService extends IntentService {

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        boolean appInForeground = !BarKingPushReceiver
                .isApplicationInBackground(this);

        DebugUtil.log("-- Call Notification List -- ");
        // When the app is in the background or no user is logged in, everything is skipped,
        // including the broadcast.
        if (ParseUser.getCurrentUser() != null && appInForeground) {
            ParseQuery<ParseNotification> notificationList = ParseQuery
                    .getQuery(ParseNotification.class);
            // NETWORK_ONLY keeps cached results from ever standing in for the server's current
            // list.
            notificationList.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
            notificationList.whereEqualTo("userId", ParseUser.getCurrentUser()
                    .getObjectId());
            notificationList.orderByAscending("createdAt");
            // Ascending createdAt with a limit of 20 takes the oldest 20 first; any later ones
            // wait for the next run.
            notificationList.setLimit(20);
            try {
                List<ParseNotification> list = notificationList.find();
                if (list != null && list.size() > 0) {
                    for (ParseNotification notif : list) {
                        Notification notification = notif
                                .processNotification(NotificationService.this);
                        if (notification != null) {
                            Dao<Notification, Integer> dao = DatabaseManager
                                    .getHelper().getNotificationDao();
                            dao.create(notification);
                        }
                        // The server copy is deleted even when processNotification returns null. A
                        // delete that throws ends the loop and leaves the remaining records on the
                        // server.
                        notif.delete();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // This is reached after a failed fetch too, because the catch above only prints the
            // error.
            DebugUtil.log("-- Send Broadcast --");
            Intent broadCast = new Intent("com.norvavio.barking.NOTIFY");
            sendBroadcast(broadCast);
        }
    }

}
