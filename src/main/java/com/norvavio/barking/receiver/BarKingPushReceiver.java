/*
 * Handles Parse push broadcasts. When the app is not in the foreground, it parses the push's JSON
 * payload, chooses a notification based on which key the payload holds, and posts it; for every
 * push it then starts NotificationService. Every notification opens LoginActivity and uses the
 * same ID, so each new one replaces the previous one. Titles come from loc-key strings resolved
 * through getAlert, from fixed resources, or from loc-args values.
 */
package com.norvavio.barking.receiver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.norvavio.barking.R;
import com.norvavio.barking.activity.LoginActivity;
import com.norvavio.barking.service.NotificationService;
import com.norvavio.barking.utils.CacheUtil;
import com.norvavio.barking.utils.DebugUtil;
import com.parse.ParseException;
import com.parse.ParsePushBroadcastReceiver;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarKingPushReceiver extends ParsePushBroadcastReceiver {
    public static final String ACTION_PUSH = "com.norvavio.barking.ACTION_PUSH";
    /**
     * One shared ID means posting a notification replaces the one already shown.
     */
    private static final int NOTIFICATION_ID = 17823;

    /**
     * Maps a server loc-key to a local string resource; CHAT_CANCELLED_NOTIFICATION and
     * ALERT_CHAT_CANCELLED give the same text. For an unknown key, get returns null and unboxing
     * it throws, so onReceive's catch skips the notification.
     */
    private String getAlert(final Context pContext, final String pMessageId) {
        LinkedHashMap<String, Integer> resources = new LinkedHashMap<>();
        resources.put("CHAT_NOTIFICATION_MSG", R.string.CHAT_NOTIFICATION_MSG);
        resources.put("CHAT_NOTIFICATION_EXITED_MSG", R.string.CHAT_NOTIFICATION_EXITED_MSG);
        resources.put("CHAT_NOTIFICATION_NEGATIVE_MSG", R.string.CHAT_NOTIFICATION_NEGATIVE_MSG);
        resources.put("CHAT_NOTIFICATION_POSITIVE_MSG", R.string.CHAT_NOTIFICATION_POSITIVE_MSG);
        resources.put("CHAT_CANCELLED_NOTIFICATION", R.string.ALERT_CHAT_CANCELLED);
        resources.put("ALERT_CHAT_CANCELLED", R.string.ALERT_CHAT_CANCELLED);
        resources.put("CHAT_NOTIFICATION_MSG", R.string.CHAT_NOTIFICATION_MSG);
        resources.put("ERROR_CHAT_INVITATION", R.string.ERROR_CHAT_INVITATION);
        resources.put("FRIEND_REQUEST_NOTIFICATION", R.string.notification_friend_request);
        resources.put("FRIEND_REQUEST_ACCEPTED_NOTIFICATION", R.string.notification_request_accept);

        return pContext.getResources().getString(resources.get(pMessageId));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugUtil.log("-- Receive Push --");

        Notification notification = null;
        // A push that arrives while the app is in the foreground posts nothing here, but the
        // service below still starts.
        if (BarKingPushReceiver.isApplicationInBackground(context)) {
            if (intent.getExtras() != null) {
                try {
                    // The payload arrives as a JSON string in the com.parse.Data extra; if it is
                    // missing or malformed the constructor throws, and the catch below handles it.
                    JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
                    // Keys are checked in this order and the first match wins, so a payload that
                    // holds both matchId and barId gives a chat notification.
                    if (json.has("matchId")) {
                        JSONObject msg = json.getJSONObject("msg");
                        notification = getChatNotification(context, msg);
                    } else if (json.has("response")) {
                        final JSONObject msg = json.getJSONObject("msg");
                        notification = getResponseNotification(context, msg);
                    } else if (json.has("barId")) {
                        JSONObject msg = json.getJSONObject("msg");
                        JSONArray jsonArray = msg.getJSONArray("loc-args");
                        // loc-args[0] is passed as the friend and loc-args[1] as the place; the
                        // title names the place and the text names both.
                        notification = getNotification(context, jsonArray.getString(0), jsonArray.getString(1));
                    } else if (json.has("user")) {
                        CacheUtil cacheUtil = CacheUtil.getInstance(context);
                        // A chat message is shown only when a chat is cached.
                        if (cacheUtil.getChat() != null) {
                            notification = getChatMessageNotification(context, json);
                        }
                    } else if (json.has("exited")) {
                        notification = getChatExitedNotification(context, json.getJSONObject("msg"));
                    } else if (json.has("friendRequestAccepted")) {
                        JSONObject msg = json.getJSONObject("msg");
                        // Under friendRequestAccepted, a loc-key of FRIEND_REQUEST_NOTIFICATION
                        // means a new request. Otherwise the key's boolean value decides, and
                        // false posts nothing.
                        if (msg.has("loc-key") && msg.getString("loc-key").equals("FRIEND_REQUEST_NOTIFICATION")) {
                            String friendName = msg.getJSONArray("loc-args").getString(0);
                            notification = getFriendNotification(context, R.string.notification_friend_request, friendName);
                        } else if (json.getBoolean("friendRequestAccepted")) {
                            String friendName = msg.getJSONArray("loc-args").getString(0);
                            notification = getFriendNotification(context, R.string.notification_request_accept, friendName);
                        }
                    }

                    else if (json.has("alert")) {
                        final String message = json.getString("alert");
                        // A plain alert payload gets a fixed title with the alert as its text.
                        notification = getParseDashboardNotification(context, message);
                    }

                    if (notification != null) {
                        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.notify(NOTIFICATION_ID, notification);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The service is started for every push, whether or not a notification was posted.
        Intent notify = new Intent(context, NotificationService.class);
        context.startService(notify);
    }

    private Notification getNotification(Context context, Intent intent, String title, String text) {
        // With request code 0 and FLAG_UPDATE_CURRENT, all these notifications share one
        // PendingIntent, which is updated each time.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int iconResId = getNotificationIcon();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setSmallIcon(iconResId)
                .setColor(context.getResources().getColor(R.color.barking_red_color))
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_ALL);

        // A null text leaves the notification with only a title.
        if (text !=null) {
            builder.setContentText(text);
        }

        Notification notification = builder.build();
        // Puts the same icon resource into the icon view of the notification's content layout.
        notification.contentView.setImageViewResource(android.R.id.icon, iconResId);
        return notification;
    }

    private int getNotificationIcon() {
        // From Lollipop on, the small icon is drawn as a white silhouette, so a separate icon is
        // used there.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_notification : R.drawable.ic_launcher;
    }

    private Notification getNotification(Context pContext, String pFriend, String pPlace) {
        Intent intent = new Intent(pContext, LoginActivity.class);
        return getNotification(pContext, intent, pContext.getString(R.string.meet_me_at, pPlace), pContext.getString(R.string.invite_to_place, pFriend, pPlace));
    }
    private Notification getFriendNotification(Context pContext, int pResId, String pFriend) {
        Intent intent = new Intent(pContext, LoginActivity.class);
        // The resource's format argument is filled with an empty string and trimmed, so the
        // friend's name appears only in the title.
        return getNotification(pContext, intent, pFriend, pContext.getString(pResId,"").trim());
    }

    private Notification getChatNotification(Context pContext, JSONObject msg) throws JSONException, ParseException {
        Intent intent = new Intent(pContext, LoginActivity.class);
        return getNotification(pContext, intent, getAlert(pContext, msg.getString("loc-key")), null);
    }

    private Notification getResponseNotification(Context pContext, JSONObject msg) throws JSONException, ParseException {
        Intent intent = new Intent(pContext, LoginActivity.class);
        return getNotification(pContext, intent, getAlert(pContext, msg.getString("loc-key")), null);
    }

    private Notification getChatExitedNotification(Context pContext, JSONObject pData) throws JSONException, ParseException {
        Intent intent = new Intent(pContext, LoginActivity.class);
        // The resolved string is used as a format string, and its placeholder is filled with
        // loc-args[0].
        return getNotification(pContext, intent, String.format(getAlert(pContext, pData.getString("loc-key")),
                pData.getJSONArray("loc-args").getString(0)), null);
    }

    private Notification getChatMessageNotification(Context pContext, JSONObject pData) throws JSONException, ParseException {
        Intent intent = new Intent(pContext, LoginActivity.class);
        // The payload's msg value becomes the body under a fixed "new message" title.
        return getNotification(pContext, intent, pContext.getString(R.string.CHAT_NEW_MESSAGE), pData.getString("msg"));
    }

    private Notification getParseDashboardNotification(Context pContext, String message) {
        Intent intent = new Intent(pContext, LoginActivity.class);
        return getNotification(pContext, intent, "barKing", message);

    }

    /**
     * Returns true when no screen of the app is in the foreground. On Lollipop and later the
     * running tasks list only the app's own, so the importance of the app's process is read.
     */
    public static boolean isApplicationInBackground(final Context pContext) {
        // The state is read for this process only; any importance other than
        // IMPORTANCE_FOREGROUND, such as visible or service, counts as background.
        ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(state);
        return state.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
