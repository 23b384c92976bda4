/*
 * Runs the chat-invitation flow from both sides, with users switched in and out on the same device
 * and the backend rows read back after each step. The first test follows one invitation all the
 * way: the inviter checks in and sends it through inviteTheFirstOne, the invitee gets the push,
 * opens it from the drawer and accepts, and the inviter's drawer then opens the chat. The other
 * tests cover the invitee declining, the inviter being told of a decline while meet people is
 * open, and the inviter cancelling. Checks on stored rows sit inside waitUntil, because the app
 * writes those rows some time after the click.
 */
package com.norvavio.barking;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvavio.barking.activity.ChatActivity;
import com.norvavio.barking.activity.MeetPeopleActivity;
import com.norvavio.barking.activity.MenuActivity;
import com.norvavio.barking.service.NotificationService;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Inviting someone met at the bar to chat, and answering the invitation. */
public class InviteTest extends BarMeetingTest {

    @Test
    public void invitedUserAcceptsAndChatOpensForBoth() throws Exception {
        JSONObject bar = bar();
        JSONObject ana = person("Ana Invite", "female"), mario = person("Mario Invite", "male");
        login(ana);
        // The invitee checks in with the flag set, so her Hop row starts available to chat. The
        // later waitUntil expects the invitation to clear that flag.
        String anaId = me(), anaHop = hop(anaId, bar, true);

        // He finds her at the bar from the drawer and invites her.
        switchTo(mario);
        String marioId = me();
        MeetPeopleActivity meet = inviteTheFirstOne(bar, "Ana Invite");
        // After the invitation is sent, the start button stays disabled.
        assertFalse(meet.findViewById(R.id.button_startConversation).isEnabled());
        // The Chat row is found by its sender, and its receiver must be the invitee.
        JSONObject chat = chatSentBy(marioId);
        assertEquals(anaId, chat.getJSONObject("userReceived").getString("objectId"));
        // Sending the invitation takes the invitee off the list of people open to chat.
        waitUntil(() -> !row("Hop", anaHop).getBoolean("availableToChat"));
        meet.onBackPressed();

        // Her phone gets the invitation; she opens it from the drawer and accepts.
        MenuActivity anaMenu = switchTo(ana);
        // The push that reaches the invitee names the inviter as matchId and carries the id of the
        // saved Chat row as chatId.
        JSONObject invite = deliverPush(anaId, "chatId");
        assertEquals(marioId, invite.getString("matchId"));
        assertEquals(chat.getString("objectId"), invite.getString("chatId"));
        tapDrawer(anaMenu, 0, "chatInvite");
        MeetPeopleActivity anaMeet = next(MeetPeopleActivity.class);
        assertEquals("Mario Invite", shown(anaMeet));
        // Accepting opens the chat titled with the inviter and then marks the Chat row accepted.
        anaMeet.findViewById(R.id.button_startConversation).performClick();
        ChatActivity anaChat = next(ChatActivity.class);
        assertEquals("Mario Invite", anaChat.getSupportActionBar().getTitle());
        waitUntil(() -> row("Chat", chat.getString("objectId")).optBoolean("accepted"));

        // His phone gets the answer; from the drawer his chat opens, telling him she accepted.
        MenuActivity marioMenu = switchTo(mario);
        // The answer pushed back to the inviter carries response true.
        assertTrue(deliverPush(marioId, "response").getBoolean("response"));
        tapDrawer(marioMenu, 0, "chatAccepted");
        // The chatAccepted entry passes through meet people, which then starts the chat, so both
        // activities are taken in order.
        next(MeetPeopleActivity.class);
        ChatActivity marioChat = next(ChatActivity.class);
        assertEquals("Ana Invite", marioChat.getSupportActionBar().getTitle());
        // The inviter's chat opens with the ChooseFragmentDialog already shown.
        assertNotNull(marioChat.getSupportFragmentManager().findFragmentByTag("ChooseFragmentDialog"));
    }

    /** He checks in at the bar, opens meet people from the drawer and invites the first one shown. */
    private static MeetPeopleActivity inviteTheFirstOne(JSONObject bar, String expected) throws Exception {
        // The inviter checks in with the flag cleared. A relaunched menu then offers the
        // unavailable_to_chat entry that leads to meet people.
        hop(me(), bar, false);
        tapDrawer(relaunch(), R.id.unavailable_to_chat, null);
        MeetPeopleActivity meet = next(MeetPeopleActivity.class);
        assertEquals(expected, shown(meet));
        Button start = (Button) meet.findViewById(R.id.button_startConversation);
        start.performClick();
        // The button text changes to invitation_sent once the invitation is stored. Waiting on it
        // makes the caller's row reads come after the save.
        waitUntil(() -> meet.getString(R.string.invitation_sent).equals(start.getText().toString()));
        return meet;
    }

    @Test
    public void rejectingAnInvitationAnswersNoAndKeepsLooking() throws Exception {
        JSONObject bar = bar();
        // The inviter's own hop is not open to chat, so after the decline nobody is left to show.
        String mario = someone(bar, "Mario Sends", "male", "female", false).getString("objectId");
        tapDrawer(invited(bar, mario, "Ana Declines"), 0, "chatInvite");
        MeetPeopleActivity meet = next(MeetPeopleActivity.class);
        assertEquals("Mario Sends", shown(meet));
        String chatId = chatSentBy(mario).getString("objectId");

        // keepFinding is how the invitee declines.
        meet.findViewById(R.id.button_keepFinding).performClick();
        // The wait uses has() rather than optBoolean(), because an unanswered row would also read
        // false.
        waitUntil(() -> row("Chat", chatId).has("accepted"));
        assertFalse(row("Chat", chatId).getBoolean("accepted"));
        assertFalse(pushTo(mario, "response").getBoolean("response"));
        TextView finding = (TextView) meet.findViewById(R.id.TextView_finding);
        // The invitee goes on looking and finds nobody.
        waitUntil(() -> meet.getString(R.string.noone_finded).equals(finding.getText().toString()));
    }

    @Test
    public void declinedInviterIsToldAndKeepsLooking() throws Exception {
        JSONObject bar = bar();
        // Two people are open to chat, so after a decline the screen has someone else to show.
        someone(bar, "Ana", "female", "male", true);
        someone(bar, "Lucia", "female", "male", true);
        login(person("Mario Waits", "male"));
        MeetPeopleActivity meet = inviteTheFirstOne(bar, "Ana");

        // Her answer, as her app stores it; his phone pulls it while the screen shows.
        String chatId = chatSentBy(me()).getString("objectId");
        // The decline is written straight into the Chat row, and a chatRejected notification is
        // stored. The loc-key names the string resource that the dialog later shows.
        parse("PUT", "classes/Chat/" + chatId, new JSONObject().put("accepted", false));
        notification(me(), "chatRejected", new JSONObject().put("alert", new JSONObject().put("loc-key",
                "CHAT_NOTIFICATION_NEGATIVE_MSG")).put("response", false));
        // The service is started and then run while meet people is in front, so the screen
        // receives the answer.
        meet.startService(new Intent(meet, NotificationService.class));
        runNotificationService();

        assertEquals(meet.getString(R.string.CHAT_NOTIFICATION_NEGATIVE_MSG), dialogText(meet));
        // After the decline is shown, the screen moves on to the second person, and the found-user
        // panel stays visible.
        assertEquals("Lucia", shown(meet));
        assertEquals(View.VISIBLE, meet.findViewById(R.id.linearLayout_userFound).getVisibility());
    }

    @Test
    public void inviterCancelsThePendingInvitation() throws Exception {
        JSONObject bar = bar();
        String ana = someone(bar, "Ana", "female", "male", true).getString("objectId");
        login(person("Mario Waits", "male"));
        MeetPeopleActivity meet = inviteTheFirstOne(bar, "Ana");
        String chatId = chatSentBy(me()).getString("objectId");

        // Cancelling marks the Chat row cancelled, sends the invitee a push with cancelled true,
        // and finishes the screen.
        meet.findViewById(R.id.button_cancel).performClick();
        waitUntil(() -> row("Chat", chatId).optBoolean("cancelled"));
        assertTrue(pushTo(ana, "cancelled").getBoolean("cancelled"));
        assertTrue(meet.isFinishing());
    }
}
