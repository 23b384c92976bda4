/*
 * Drives, under Robolectric, the chat between the logged-in user and a man who invited her at a
 * bar. Each test first calls chatting(), which creates a bar and the other user, has him invite
 * her, opens the invitation from the drawer and starts the conversation. That leaves the
 * ChatActivity open and fills the two fields the other helpers read. fromHim() plays his side by
 * storing a notification for her and running NotificationService from the menu. listed() reads
 * back the messages the chat shows. Tests check the screen, the stored Notification rows and the
 * pushes recorded for his installations.
 */
package com.norvavio.barking;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvavio.barking.activity.ChatActivity;
import com.norvavio.barking.activity.LocalDetailActivity;
import com.norvavio.barking.activity.MeetPeopleActivity;
import com.norvavio.barking.activity.MenuActivity;
import com.norvavio.barking.database.DatabaseManager;
import com.norvavio.barking.model.chat.ChatMessage;
import com.norvavio.barking.service.NotificationService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chatting with the person met at the bar. */
public class ChatTest extends BarMeetingTest {

    /**
     * objectId of the other user, set by chatting(); message() and the push lookups read it, so
     * chatting() must run before them in each test.
     */
    private String mario;
    /**
     * The menu the invitation was opened from; fromHim() uses it as the Context for starting the
     * service, and later tests tap its drawer again after leaving the chat.
     */
    private MenuActivity menu;

    /** She accepts his invitation at a new bar, and the chat opens. */
    private ChatActivity chatting() throws Exception {
        JSONObject bar = bar();
        // Only the new user's objectId is kept from the returned object.
        mario = someone(bar, "Mario Chats", "male", "female", false).getString("objectId");
        menu = invited(bar, mario, "Ana Chats");
        // Opens drawer entry 0, expected to be the "chatInvite" notification; the next line relies
        // on it having started MeetPeopleActivity.
        tapDrawer(menu, 0, "chatInvite");
        next(MeetPeopleActivity.class).findViewById(R.id.button_startConversation).performClick();
        return next(ChatActivity.class);
    }

    /** What his app stores with its push, pulled by her phone. */
    private void fromHim(String type, JSONObject data) throws Exception {
        // The row is stored before the service starts, so the run that follows has it to pull.
        notification(me(), type, data);
        menu.startService(new Intent(menu, NotificationService.class));
        runNotificationService();
    }

    private JSONObject message(String text) throws Exception {
        // Same shape her own outgoing message is stored with (see the check on the stored alert):
        // the alert is prefixed with the sender's name, and "from" and "user" identify him.
        return new JSONObject().put("alert", "Mario Chats: " + text).put("from", "Mario Chats").put("user", mario);
    }

    /**
     * Returns the trimmed text of each ChatMessage item in adapter order, skipping any other item
     * kind; an empty chat gives an empty list.
     */
    private static List<String> listed(Activity chat) {
        ListView list = (ListView) chat.findViewById(R.id.listView_chat);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof ChatMessage) {
                texts.add(((ChatMessage) list.getAdapter().getItem(i)).getMessage().trim());
            }
        }
        return texts;
    }

    @Test
    public void messagesAreSentOnlyWithTextAndBothWaysListed() throws Exception {
        ChatActivity chat = chatting();
        EditText text = (EditText) chat.findViewById(R.id.editText_message);
        TextView send = (TextView) chat.findViewById(R.id.button_send);
        // An empty field keeps the send button disabled.
        assertFalse(send.isEnabled());

        text.setText("hola");
        assertTrue(send.isEnabled());
        send.performClick();
        // Sending completes asynchronously; the list must come to hold exactly this one message.
        waitUntil(() -> listed(chat).equals(Arrays.asList("hola")));
        assertEquals("", text.getText().toString());
        // His push carries her name and the text under "msg".
        assertEquals("Ana Chats: hola", pushTo(mario, "user").getString("msg"));
        // The same alert is also saved as a chatMessage Notification row addressed to him.
        JSONArray stored = rows("classes/Notification", new JSONObject().put("userId", mario).put("type", "chatMessage"));
        assertEquals("Ana Chats: hola", stored.getJSONObject(0).getJSONObject("data").getString("alert"));

        fromHim("chatMessage", message("que tal"));
        waitUntil(() -> listed(chat).equals(Arrays.asList("hola", "que tal")));
        // Both the sent and the received message end up in the local database: 2 rows.
        assertEquals(2, DatabaseManager.getHelper().getChatMessageDao().countOf());

        // A message that can not be sent goes back into the field, and she is told.
        endSession();
        text.setText("adios");
        send.performClick();
        // The text comes back into the field only after the failed request returns, so the toast
        // is checked after this wait.
        waitUntil(() -> "adios".equals(text.getText().toString()));
        assertEquals(chat.getString(R.string.error_text), ShadowToast.getTextOfLatestToast());
        assertTrue(send.isEnabled());
        assertEquals(Arrays.asList("hola", "que tal"), listed(chat));
    }

    @Test
    public void messageWhileAwayComesToTheDrawerAndOpensTheChat() throws Exception {
        ChatActivity chat = chatting();
        // Up navigation finishes the chat rather than keeping it in front.
        shadowOf(chat).clickMenuItem(android.R.id.home);
        assertTrue(chat.isFinishing());
        // With the chat gone, the next message can only reach her through the drawer.
        leave(chat);

        fromHim("chatMessage", message("donde estas"));
        // The message notification sits at drawer position 0; opening it starts a fresh chat that
        // already lists it.
        tapDrawer(menu, 0, "chatMessage");
        assertEquals(Arrays.asList("donde estas"), listed(next(ChatActivity.class)));
    }

    @Test
    public void leavingAsksFirstTellsHimAndCloses() throws Exception {
        ChatActivity chat = chatting();
        shadowOf(chat).clickMenuItem(R.id.menu_item_close);
        // Close only asks for confirmation at first; the chat stays open until she answers.
        assertEquals(chat.getString(R.string.ALERT_CHAT_EXIT), dialogText(chat));
        assertFalse(chat.isFinishing());

        // Choice 0 confirms: the chat finishes and he gets a push whose data has "exited" true.
        choose(chat, 0);
        assertTrue(chat.isFinishing());
        assertTrue(pushTo(mario, "exited").getBoolean("exited"));
    }

    @Test
    public void whenHeLeftTheInputCloses() throws Exception {
        ChatActivity chat = chatting();
        // A localized alert: the loc-args name fills the string behind the loc-key, giving the
        // text checked below, and "exited" marks the exit.
        fromHim("chatExited", new JSONObject().put("alert", new JSONObject().put("loc-key",
                "CHAT_NOTIFICATION_EXITED_MSG").put("loc-args", new JSONArray().put("Mario Chats"))).put("exited", true));
        // The info view only exists once the exit notice has been handled, so findViewById returns
        // null until then.
        waitUntil(() -> chat.findViewById(R.id.textView_infoChatExited) != null);
        assertEquals("Mario Chats left the chat.", ((TextView) chat.findViewById(R.id.textView_infoChatExited)).getText().toString());
        assertFalse(chat.findViewById(R.id.editText_message).isEnabled());
        assertFalse(chat.findViewById(R.id.button_send).isEnabled());
    }

    @Test
    public void hoppingOutEndsTheChat() throws Exception {
        ChatActivity chat = chatting();
        shadowOf(chat).clickMenuItem(android.R.id.home);
        leave(chat);
        // The hopped-in drawer item takes no notification type and opens the detail of the bar she
        // is in.
        tapDrawer(menu, R.id.hopped_in, null);
        LocalDetailActivity detail = next(LocalDetailActivity.class);
        // The hop-out control shows only after the detail has loaded her current hop.
        waitUntil(() -> detail.findViewById(R.id.linearLayout_hopOut).isShown());
        // With the chat accepted, the detail's chat button opens it.
        detail.findViewById(R.id.button_knowAnyone).performClick();
        // Because the chat was accepted, the chat button opens it directly, titled with his name.
        assertEquals("Mario Chats", next(ChatActivity.class).getSupportActionBar().getTitle());
        detail.findViewById(R.id.linearLayout_hopOut).performClick();
        // Confirms hopping out in the dialog.
        choose(detail, 0);

        JSONObject where = new JSONObject().put("user", pointer("_User", me()));
        // Ending the hop sets endedAt on her Hop row; it is saved asynchronously, hence the wait,
        // and he gets the same exit push as when she closes the chat.
        waitUntil(() -> rows("classes/Hop", where).getJSONObject(0).has("endedAt"));
        assertTrue(pushTo(mario, "exited").getBoolean("exited"));
    }
}
