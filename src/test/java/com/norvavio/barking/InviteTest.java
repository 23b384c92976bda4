package com.norvavio.barking;

import android.widget.Button;
import android.widget.TextView;

import com.norvavio.barking.activity.ChatActivity;
import com.norvavio.barking.activity.MeetPeopleActivity;
import com.norvavio.barking.activity.MenuActivity;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Inviting someone met at the bar to chat, and answering the invitation. */
public class InviteTest extends BarMeetingTest {

    private static String shown(MeetPeopleActivity meet) {
        waitUntil(() -> !((TextView) meet.findViewById(R.id.TextView_userName)).getText().toString().isEmpty());
        return ((TextView) meet.findViewById(R.id.TextView_userName)).getText().toString();
    }

    private static JSONObject chatSentBy(String userId) throws Exception {
        return parse("GET", "classes/Chat?where=" + java.net.URLEncoder.encode(new JSONObject()
                .put("userSent", pointer("_User", userId)).toString(), "UTF-8"), null).getJSONArray("results").getJSONObject(0);
    }

    @Test
    public void invitedUserAcceptsAndChatOpensForBoth() throws Exception {
        JSONObject bar = bar();
        JSONObject ana = person("Ana Invite", "female"), mario = person("Mario Invite", "male");
        MenuActivity anaMenu = login(ana);
        String anaId = me(), anaHop = hop(anaId, bar, true);

        // He finds her at the bar from the drawer and invites her.
        switchTo(mario, anaMenu);
        String marioId = me();
        hop(marioId, bar, false);
        MenuActivity marioMenu = relaunch();
        drawer(marioMenu, R.id.unavailable_to_chat, null);
        MeetPeopleActivity meet = next(MeetPeopleActivity.class);
        assertEquals("Ana Invite", shown(meet));
        Button start = (Button) meet.findViewById(R.id.button_startConversation);
        start.performClick();
        waitUntil(() -> meet.getString(R.string.invitation_sent).equals(start.getText().toString()));
        assertFalse(start.isEnabled());
        JSONObject chat = chatSentBy(marioId);
        assertEquals(anaId, chat.getJSONObject("userReceived").getString("objectId"));
        waitUntil(() -> !row("Hop", anaHop).getBoolean("availableToChat"));
        meet.onBackPressed();

        // Her phone gets the invitation; she opens it from the drawer and accepts.
        anaMenu = switchTo(ana, meet, marioMenu);
        JSONObject invite = deliverPush(anaId, "chatId");
        assertEquals(marioId, invite.getString("matchId"));
        assertEquals(chat.getString("objectId"), invite.getString("chatId"));
        drawer(anaMenu, 0, "chatInvite");
        MeetPeopleActivity anaMeet = next(MeetPeopleActivity.class);
        assertEquals("Mario Invite", shown(anaMeet));
        anaMeet.findViewById(R.id.button_startConversation).performClick();
        ChatActivity anaChat = next(ChatActivity.class);
        assertEquals("Mario Invite", anaChat.getSupportActionBar().getTitle());
        waitUntil(() -> row("Chat", chat.getString("objectId")).optBoolean("accepted"));

        // His phone gets the answer; from the drawer his chat opens, telling him she accepted.
        marioMenu = switchTo(mario, anaMeet, anaChat, anaMenu);
        assertTrue(deliverPush(marioId, "response").getBoolean("response"));
        drawer(marioMenu, 0, "chatAccepted");
        next(MeetPeopleActivity.class);
        ChatActivity marioChat = next(ChatActivity.class);
        assertEquals("Ana Invite", marioChat.getSupportActionBar().getTitle());
        assertNotNull(marioChat.getSupportFragmentManager().findFragmentByTag("ChooseFragmentDialog"));
    }
}
