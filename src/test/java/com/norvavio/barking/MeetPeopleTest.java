/*
 * Tests the meet-people screen reached from the bar detail's know-anyone button. meetPeopleAt logs
 * a man in, checks him in at the bar with the flag cleared, keeps that Hop id in myHop, relaunches
 * the menu, opens the bar from the hopped_in entry and taps the button. The tests cycle through
 * everyone open to chat and then ask to be notified, make the invitation save fail, and set up a
 * bar where every candidate is excluded for a different reason.
 */
package com.norvavio.barking;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.norvavio.barking.activity.LocalDetailActivity;
import com.norvavio.barking.activity.MeetPeopleActivity;
import com.norvavio.barking.activity.MenuActivity;
import com.norvavio.barking.activity.tutorial.SingleTutorialActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Meeting people at the bar one is checked in at (the detail's "know anyone"). */
public class MeetPeopleTest extends BarMeetingTest {

    /**
     * Set by meetPeopleAt; the first test reads the Hop row through it after the user chooses to
     * be notified.
     */
    private String myHop;

    /** Logs the man in, checked in at the bar, and opens meet people from the bar's detail. */
    private MeetPeopleActivity meetPeopleAt(JSONObject bar) throws Exception {
        login(person("Mario Meet", "male"));
        myHop = hop(me(), bar, false);
        MenuActivity menu = relaunch();
        tapDrawer(menu, R.id.hopped_in, null);
        Activity detail = next(LocalDetailActivity.class);
        View knowAnyone = detail.findViewById(R.id.button_knowAnyone);
        // The know-anyone button becomes visible only after the detail has loaded.
        waitUntil(() -> knowAnyone.getVisibility() == View.VISIBLE);
        knowAnyone.performClick();
        return next(MeetPeopleActivity.class);
    }

    @Test
    public void showsWhoIsOpenToChatThenOffersToBeNotified() throws Exception {
        JSONObject bar = bar();
        someone(bar, "Lucia", "female", "male", true);
        someone(bar, "Carmen", "female", "both", true);

        MeetPeopleActivity meet = meetPeopleAt(bar);
        // The first visit puts a tutorial over meet people.
        assertNotNull(next(SingleTutorialActivity.class));
        TextView finding = (TextView) meet.findViewById(R.id.TextView_finding);
        View keepFinding = meet.findViewById(R.id.button_keepFinding);
        // Once someone is found, their name is recorded before keepFinding is pressed.
        waitUntil(() -> meet.getString(R.string.someone_finded).equals(finding.getText().toString()));
        Set<String> seen = new HashSet<>();
        seen.add(shown(meet));

        keepFinding.performClick();
        waitUntil(() -> true);
        seen.add(shown(meet));
        // The order of the two matches is not fixed, so the names are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("Lucia", "Carmen")), seen);

        keepFinding.performClick();
        waitUntil(() -> true);
        // A third press, after both people have been shown, finds nobody.
        assertEquals(meet.getString(R.string.noone_finded), finding.getText().toString());

        keepFinding.performClick();
        // The next press offers a choice. The first option makes the user's hop available to chat
        // and closes the screen.
        choose(meet, 0);
        waitUntil(() -> row("Hop", myHop).getBoolean("availableToChat") && meet.isFinishing());
    }

    @Test
    public void invitationThatCanNotBeSavedShowsTheErrorWithTryAgain() throws Exception {
        JSONObject bar = bar();
        someone(bar, "Lucia", "female", "male", true);
        MeetPeopleActivity meet = meetPeopleAt(bar);
        TextView finding = (TextView) meet.findViewById(R.id.TextView_finding);
        waitUntil(() -> meet.getString(R.string.someone_finded).equals(finding.getText().toString()));
        // With the session ended, saving the invitation fails and the error layout with the
        // try-again option appears.
        endSession();
        meet.findViewById(R.id.button_startConversation).performClick();
        waitUntil(() -> meet.findViewById(R.id.LinearLayout_error).getVisibility() == View.VISIBLE);
    }

    @Test
    public void nobodyOfTheRightGenderOpenToChatGivesNooneFinded() throws Exception {
        JSONObject bar = bar();
        // Each candidate fails one rule: the first is a man, the second is not open to chat, the
        // third is interested only in women, and the fourth has a hop that is given an end time.
        someone(bar, "Pedro", "male", "female", true);
        someone(bar, "Elena", "female", "male", false);
        someone(bar, "Marta", "female", "female", true);
        String gone = someone(bar, "Sara", "female", "male", true).getString("hop");
        parse("PUT", "classes/Hop/" + gone, new JSONObject().put("endedAt", new JSONObject().put("__type", "Date").put("iso", "2026-01-01T00:00:00.000Z")));

        MeetPeopleActivity meet = meetPeopleAt(bar);
        TextView finding = (TextView) meet.findViewById(R.id.TextView_finding);
        waitUntil(() -> meet.getString(R.string.noone_finded).equals(finding.getText().toString()));
        // With nobody found, the user panel is gone and only keepFinding is shown.
        assertEquals(View.GONE, meet.findViewById(R.id.linearLayout_userFound).getVisibility());
        assertTrue(meet.findViewById(R.id.button_keepFinding).getVisibility() == View.VISIBLE);
    }
}
