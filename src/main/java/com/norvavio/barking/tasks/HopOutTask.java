/*
 * Ends the current user's open hops. It tells the chat that the user left, clears chat-related
 * notifications locally and on the server, and finds every hop in the user's hops relation that
 * has no endedAt. It then stamps all of them with one end time and saves them in a batch. The
 * optional SaveCallback must be set before silentlyHopOut to take effect. It receives the query
 * error, the outcome of the batch save, or null when there was nothing to end.
 */
package com.norvavio.barking.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.norvavio.barking.database.DatabaseManager;
import com.norvavio.barking.fragment.ChatFragment;
import com.norvavio.barking.model.menu.Notification;
import com.norvavio.barking.model.parse.ParseHop;
import com.norvavio.barking.model.parse.ParseNotification;
import com.norvavio.barking.utils.CacheUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class HopOutTask {

    /**
     * Read by the query callback, by the batch save and by onPostExecute; while null, no outcome
     * is reported.
     */
    private SaveCallback mSaveCallback;

    public void setSaveCallback(SaveCallback callback) {
        mSaveCallback = callback;
    }

    public void silentlyHopOut(Context context, ParseUser user, ParseHop excludedHop) {

        ChatFragment.sendChatExited(context);
        deleteNotificationsLocalAndServer(context);

        ParseRelation<ParseHop> hops = user.getRelation("hops");
        ParseQuery<ParseHop> hopQuery = hops.getQuery();
        hopQuery.whereDoesNotExist("endedAt");
        // When given, that one hop stays open and every other open hop is still ended.
        if (excludedHop != null) {
            hopQuery.whereNotEqualTo("objectId", excludedHop.getObjectId());
        }

        hopQuery.findInBackground(new FindCallback<ParseHop>() {
            @Override
            public void done(List<ParseHop> hops, ParseException e) {
                // On success the found hops go to ProcessHopOutTask. On error that task never runs
                // and the callback gets the error instead.
                if (e == null) {
                    new ProcessHopOutTask(hops).execute();
                } else if (mSaveCallback != null) {
                    mSaveCallback.done(e);
                }
            }
        });
    }

    /**
     * Runs before the hop query. Any exception here is printed and swallowed, so hopping out goes
     * on regardless.
     */
    private void deleteNotificationsLocalAndServer(Context context) {
        try {
            Dao<Notification, Integer> dao = DatabaseManager.getHelper().getNotificationDao();
            DeleteBuilder<Notification, Integer> db = dao.deleteBuilder();
            // An OR chain over six chat types. The server query below lists the same six types
            // separately, so the two lists have to change together.
            db.where().eq("type", "chatExited").or().eq("type", "chatMessage").or().eq("type",
                    "chatInvite").or().eq("type", "chatAccepted").or().eq("type",
                    "chatRejected").or().eq("type", "chatCancelled");

            db.delete();

            List<String> removeTypes = new ArrayList<String>();

            removeTypes.add("chatExited");
            removeTypes.add("chatMessage");
            removeTypes.add("chatInvite");
            removeTypes.add("chatAccepted");
            removeTypes.add("chatRejected");
            removeTypes.add("chatCancelled");

            ParseQuery<ParseNotification> delNotification = ParseQuery
                    .getQuery(ParseNotification.class);

            // With no logged-in user this dereference throws, which the outer catch swallows,
            // skipping the server delete, the flag and the broadcast.
            delNotification.whereEqualTo("userId", ParseUser.getCurrentUser()
                    .getObjectId());
            delNotification.whereContainedIn("type", removeTypes);
            // The server deletion completes asynchronously, so the flag and broadcast below may
            // come before it finishes.
            delNotification.findInBackground(new FindCallback<ParseNotification>() {

                @Override
                public void done(List<ParseNotification> parseNotifications,
                                 ParseException e) {
                    if (e == null) {
                        List<ParseObject> objects = new ArrayList<ParseObject>();
                        objects.addAll(parseNotifications);
                        try {
                            // Blocking batch delete of every matched record; a failure is only
                            // printed.
                            ParseNotification.deleteAll(objects);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        e.printStackTrace();
                    }
                }
            });

            // These steps run only if the local delete and the query setup above did not throw.
            CacheUtil.getInstance(context).shouldRemoveNotifications(true);
            Intent broadCast = new Intent("com.norvavio.barking.NOTIFY");
            context.sendBroadcast(broadCast);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class ProcessHopOutTask extends AsyncTask<Void, Void, Integer> {

        private List<ParseHop> mHops;

        public ProcessHopOutTask(List<ParseHop> hops) {
            mHops = hops;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            Integer result;
            // Returning the count lets onPostExecute tell "nothing to end" apart from a save that
            // has been started.
            if (mHops.isEmpty()) {
                result = 0;
            } else {
                result = mHops.size();

                List<ParseObject> items = new ArrayList<ParseObject>(result);
                // A single Date for the whole batch, so all hops ended together carry an identical
                // endedAt.
                Date hopOutEnd = new Date();
                for (ParseHop hop : mHops) {
                    hop.put("endedAt", hopOutEnd);
                    items.add(hop);
                }
                // With a callback, completion of the save is reported through it; without one, the
                // save result is ignored.
                if (mSaveCallback == null) {
                    ParseObject.saveAllInBackground(items);
                } else {
                    ParseObject.saveAllInBackground(items, mSaveCallback);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer numberOfHops) {
            // Only the empty case reports here, with a null error meaning success; a non-empty
            // batch reports through the save callback, e.g. 3 hops give 3 and nothing happens
            // here.
            if ((numberOfHops == 0) && (mSaveCallback != null)) {
                mSaveCallback.done(null);
            }
        }
    }
}
