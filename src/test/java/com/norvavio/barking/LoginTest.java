/*
 * Drives Facebook login against the test backend. The first test logs in a new Graph user, expects
 * the profile editor, reads the stored user row field by field, and checks the join Action and the
 * installation. It then expects a second start to skip straight to the menu. The other two tests
 * hold deviceLock for their whole body while they change the device sign-in state: one leaves the
 * screen before login ends, and one has no account on the device, which gives an error toast and
 * leaves the button working.
 */
package com.norvavio.barking;

import android.view.View;

import com.norvavio.barking.activity.LoginActivity;
import com.norvavio.barking.activity.MenuActivity;
import com.norvavio.barking.activity.ProfileEditActivity;
import com.parse.ParseUser;

import java.nio.channels.FileLock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Logging in with Facebook. */
public class LoginTest extends AppTest {

    @Test
    public void newUserIsCreatedFromGraphAndSeesProfileEditor() throws Exception {
        // The email gets a nanoTime suffix so that each run creates a new account.
        JSONObject fb = graphUser(new JSONObject().put("name", "Ana Login").put("gender", "female")
                .put("birthday", "07/15/1990").put("relationship_status", "Single")
                .put("email", "ana" + System.nanoTime() + "@example.com").put("interested_in", new JSONArray().put("male")));

        login(fb);
        assertNotNull(next(ProfileEditActivity.class));

        ParseUser me = ParseUser.getCurrentUser();
        JSONObject stored = parse("GET", "users/" + me.getObjectId(), null);
        assertEquals("Ana Login", stored.getString("name"));
        assertEquals(fb.getString("id"), stored.getString("facebookId"));
        assertEquals("female", stored.getString("gender"));
        assertEquals("Single", stored.getString("relationshipStatus"));
        // The single-element interested_in array is stored as a plain string.
        assertEquals("male", stored.getString("interestedIn"));
        // The Graph birthday in month/day/year form is stored as a Parse Date whose ISO string
        // begins with the same day in year-month-day order.
        assertTrue(stored.getJSONObject("birthDate").getString("iso").startsWith("1990-07-15"));
        assertEquals(fb.getString("id"), stored.getJSONObject("authData").getJSONObject("facebook").getString("id"));

        // The query is kept as a string and parsed again on each use. Adding type to it then
        // cannot leak into the installations query below.
        String where = new JSONObject().put("user", pointer("_User", me.getObjectId())).toString();
        // Exactly one join Action means the login was recorded once, not twice.
        waitUntil(() -> rows("classes/Action", new JSONObject(where).put("type", "join")).length() == 1);
        assertEquals(1, rows("installations", new JSONObject(where)).length());

        // A returning user with a valid token goes straight to the menu.
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertNotNull(next(MenuActivity.class));
    }

    @Test
    public void loginLeftBeforeItEndsGoesOnAndTheNextStartOpensTheMenu() throws Exception {
        JSONObject fb = graphUser(new JSONObject().put("name", "Leo Leaves"));
        try (FileLock lock = deviceLock()) {
            signInOnDevice(fb);
            ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
            View button = screen.get().findViewById(R.id.linearLayout_login);
            // The login button is shown only after the screen finishes starting, so the click has
            // to wait for it.
            waitUntil(() -> button.getVisibility() == View.VISIBLE);
            button.performClick();
            // The activity is destroyed while the login runs in the background. The join row
            // appearing shows that the login still finished.
            screen.pause().stop().destroy(); // the user leaves while the login runs
            waitUntil(() -> rows("classes/Action", new JSONObject().put("type", "join")
                    .put("user", pointer("_User", ParseUser.getCurrentUser().getObjectId()))).length() == 1);
        }
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertNotNull(next(MenuActivity.class));
    }

    @Test
    public void noAccountOnTheDeviceGivesAnErrorAndTheButtonWorksAgain() throws Exception {
        try (FileLock lock = deviceLock()) {
            // Signs the device account out on the test server, so the login has no account to use.
            http("POST", BASE + "/graph/device/logout", null, false);
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            View button = activity.findViewById(R.id.linearLayout_login);
            waitUntil(() -> button.getVisibility() == View.VISIBLE);
            button.performClick();
            waitUntil(() -> activity.getString(R.string.login_error).equals(ShadowToast.getTextOfLatestToast()));
            // The button's click listener is still attached after the error, so the user can try
            // again.
            assertTrue(button.hasOnClickListeners());
        }
    }
}
