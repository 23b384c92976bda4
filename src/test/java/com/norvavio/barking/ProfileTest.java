/*
 * Robolectric tests that drive the profile screens end to end, seeding and reading the backend
 * through the parse and rows helpers. The first test opens a friend's profile from the friends
 * list, checks what it shows, opens the picture, removes the friendship and then sends a new
 * request. The second logs in a new user, edits the profile (text, switches, favourites, a gallery
 * photo), saves, and checks the stored user. The third leaves and reopens an editor after the
 * session has ended, and expects the failure toast and no save. The nested Gallery provider
 * answers the editor's media queries with the file in its static path, which the test sets before
 * each pick.
 */
package com.norvavio.barking;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.norvavio.barking.activity.ImageActivity;
import com.norvavio.barking.activity.MenuActivity;
import com.norvavio.barking.activity.ProfileActivity;
import com.norvavio.barking.activity.ProfileEditActivity;
import com.norvavio.barking.fragment.friends.FriendsListFragment;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import static com.norvavio.barking.FriendsTest.appUser;
import static com.norvavio.barking.FriendsTest.barId;
import static com.norvavio.barking.FriendsTest.fbUser;
import static com.norvavio.barking.FriendsTest.befriend;
import static com.norvavio.barking.FriendsTest.friendsOf;
import static com.norvavio.barking.FriendsTest.pushTo;
import static com.norvavio.barking.FriendsTest.row;
import static com.norvavio.barking.FriendsTest.tab;
import static com.norvavio.barking.FriendsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profiles: someone's profile, and editing one's own. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTest {

    @Test
    public void friendsProfileShowsHimOpensHisPictureRemovesAndRequestsHim() throws Exception {
        JSONObject fb = fbUser("Ana Profile");
        JSONObject carlaFb = fbUser("Carla Profile");
        String me = appUser(fb, "Ana Profile");
        String carla = appUser(carlaFb, "Carla Profile");
        String picture = BASE + "/pictures/carla-" + carla + ".png";
        parse("PUT", "users/" + carla, new JSONObject().put("statusMessage", "De tapas").put("favoriteDrink", "CAÑA")
                .put("profilePictureUrl", picture));
        befriend(me, carla);

        MenuActivity menu = login(fb);
        FriendsListFragment friends = tab(menu, FriendsListFragment.class, 1);
        ListView list = (ListView) friends.getView().findViewById(R.id.listView_listContent);
        // The adapter is set asynchronously, so clicking before it has one row would hit nothing.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(row(list, 0), 0, 0);
        ProfileActivity profile = next(ProfileActivity.class);

        View content = profile.findViewById(R.id.linearLayout_contentView);
        // The content view turns visible only once the profile has loaded; reading the text views
        // earlier could see empty fields.
        waitUntil(() -> content.getVisibility() == View.VISIBLE);
        assertEquals("Carla Profile", text(content, R.id.textView_userProfileName));
        assertEquals("De tapas", text(content, R.id.textView_userProfileStatus));
        assertEquals("CAÑA", text(content, R.id.textView_favoriteDrink));
        // A friend's profile has both tabs: favourites and last hops.
        waitUntil(() -> ((ViewPager) profile.findViewById(R.id.viewPager_tabContent)).getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.radioButton_favoriteHops).getVisibility());

        profile.findViewById(R.id.imageView_profileImage).performClick();
        assertEquals(picture, next(ImageActivity.class).getIntent().getStringExtra("image"));

        // Remove the friend: both stop being friends and he is told.
        shadowOf(profile).clickMenuItem(R.id.item_removeFriendship);
        // Answers the dialog that the menu item opens with its option 0.
        choose(profile, 0);
        // Both sides are checked, since removal has to clear each user's friend list.
        waitUntil(() -> !friendsOf(me).contains(carla) && !friendsOf(carla).contains(me));
        waitUntil(() -> pushTo(carla, "removed") != null);

        // Now a stranger: send him a friend request.
        shadowOf(profile).clickMenuItem(R.id.item_addAsFriend);
        choose(profile, 0);
        waitUntil(() -> profile.getString(R.string.invite_success_toast).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(profile.isFinishing());
        JSONObject fromMe = new JSONObject().put("fromUser", pointer("_User", me));
        waitUntil(() -> rows("classes/FriendRequest", fromMe).length() == 1); // saved after the toast
        JSONArray sent = rows("classes/FriendRequest", fromMe);
        assertEquals(carla, sent.getJSONObject(0).getJSONObject("toUser").getString("objectId"));
    }

    @Test
    public void newUserEditsHisProfileAndTheProfileShowsIt() throws Exception {
        // A Graph user with no app account yet, so login creates a new user and opens the editor
        // on top of the menu.
        JSONObject fb = graphUser(new JSONObject().put("name", "Eva Edit").put("gender", "female"));
        MenuActivity menu = login(fb);
        // A new user sees his own profile, with the editor opened on top.
        ProfileEditActivity first = next(ProfileEditActivity.class);
        waitUntil(() -> "Eva Edit".equals(text(first.findViewById(R.id.linarLayout_content), R.id.editText_userName)));
        first.finish();
        String me = ParseUser.getCurrentUser().getObjectId();
        String sol = barId("Taberna del Sol");
        String latina = barId("Bar La Latina");
        // An AddRelation operation puts both bars into the user's favorites relation in one
        // request.
        parse("PUT", "users/" + me, new JSONObject().put("favorites", new JSONObject().put("__op", "AddRelation")
                .put("objects", new JSONArray().put(pointer("Bar", sol)).put(pointer("Bar", latina)))));

        View ownProfile = menu.findViewById(R.id.linearLayout_contentView);
        waitUntil(() -> ownProfile.getVisibility() == View.VISIBLE);
        shadowOf(menu).clickMenuItem(R.id.item_editProfile);
        ProfileEditActivity edit = next(ProfileEditActivity.class);
        ListView favourites = (ListView) edit.findViewById(R.id.fragment_hopList).findViewById(R.id.listView_listContent);
        waitUntil(() -> favourites.getChildCount() == 2);

        ((EditText) edit.findViewById(R.id.editText_userStatus)).setText("Tomando algo");
        ((EditText) edit.findViewById(R.id.editText_userFavoriteDrink)).setText("vermut");
        edit.findViewById(R.id.linearLayout_bothSelector).performClick();
        edit.findViewById(R.id.switch_friendsVisibility).performClick();
        // Uncheck Bar La Latina (rows are sorted by name).
        assertEquals("Bar La Latina", text(favourites.getChildAt(0), R.id.textView_barName));
        favourites.performItemClick(favourites.getChildAt(0), 0, 0);

        // A new photo from the gallery, larger than 640 pixels.
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(1000, 750, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // A picture with no local file is refused; then the photo.
        for (String path : new String[] {null, photo.getAbsolutePath()}) {
            Gallery.path = path;
            ShadowActivity.IntentForResult pick = pickPhoto(edit, 1);
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        }
        // The successful second pick raises no toast of its own, so the latest toast is still the
        // refusal from the first pass.
        assertEquals(edit.getString(R.string.obtain_photo_fail), ShadowToast.getTextOfLatestToast());
        // The camera, cancelled, keeps the photo.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowActivity.IntentForResult camera = pickPhoto(edit, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);

        shadowOf(edit).clickMenuItem(R.id.item_okPerfil);
        waitUntil(() -> edit.isFinishing());
        assertEquals(edit.getString(R.string.data_success_send), ShadowToast.getTextOfLatestToast());

        JSONObject stored = parse("GET", "users/" + me, null);
        assertEquals("Tomando algo", stored.getString("statusMessage"));
        // The drink typed as "vermut" is stored upper-cased.
        assertEquals("VERMUT", stored.getString("favoriteDrink"));
        assertEquals("both", stored.getString("interestedIn"));
        assertTrue(stored.getBoolean("privacyOn"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the bounds are decoded, which is enough to read the stored size without building
        // the bitmap.
        size.inJustDecodeBounds = true;
        try (InputStream in = new URL(stored.getJSONObject("profilePicture").getString("url")).openStream()) {
            BitmapFactory.decodeStream(in, null, size);
        }
        assertEquals(640, size.outWidth);
        assertEquals(480, size.outHeight);
        // The $relatedTo query lists the bars in the user's favorites relation.
        JSONArray kept = rows("classes/Bar", new JSONObject().put("$relatedTo", new JSONObject()
                .put("object", pointer("_User", me)).put("key", "favorites")));
        assertEquals(1, kept.length());
        assertEquals(sol, kept.getJSONObject(0).getString("objectId"));

        // The drawer's own profile shows the new values.
        menu.findViewById(R.id.linearLayout_profile).performClick();
        // Waits for the reloaded profile; the drink is read only after the status shows the new
        // value.
        waitUntil(() -> "Tomando algo".equals(text(menu.findViewById(R.id.linearLayout_contentView), R.id.textView_userProfileStatus)));
        assertEquals("VERMUT", text(menu.findViewById(R.id.linearLayout_contentView), R.id.textView_favoriteDrink));
    }

    @Test
    public void editorWhoseUserFailsToLoadSaysSoAndSavesNothing() throws Exception {
        MenuActivity menu = login(graphUser(new JSONObject().put("name", "Ivo Invalid")));
        // A one-element array lets the lambda store the intent it found.
        Intent[] editor = new Intent[1]; // the editor the menu opens for a new user
        // Started intents that are not the editor are consumed and skipped until the editor's
        // intent turns up.
        waitUntil(() -> (editor[0] = shadowOf(menu).getNextStartedActivity()) != null
                && editor[0].getComponent().getClassName().equals(ProfileEditActivity.class.getName()));
        endSession();
        // Clearing the cached results stops the editor's user query from being answered from the
        // cache.
        ParseQuery.clearAllCachedResults(); // as a pull to refresh of the bars does

        // Left before its load fails, and opened again.
        Robolectric.buildActivity(ProfileEditActivity.class, editor[0]).create().start().resume().pause().stop().destroy();
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class, editor[0]).setup().get();
        waitUntil(() -> edit.getString(R.string.fail_save_data).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        shadowOf(edit).clickMenuItem(R.id.item_okPerfil);
        assertEquals(edit.getString(R.string.fail_save_data), ShadowToast.getTextOfLatestToast());
        // A failed save keeps the editor open.
        assertFalse(edit.isFinishing());
    }

    /** Taps the photo and the picker's option (0 camera, 1 gallery): gives what opens. */
    private static ShadowActivity.IntentForResult pickPhoto(Activity edit, int option) {
        edit.findViewById(R.id.linearLayout_imageContainer).performClick();
        // Clicks the picker's row at position option, with no view and option as the id.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, option, option);
        // The next activity started for a result, or null if the option started none.
        return shadowOf(edit).getNextStartedActivityForResult();
    }

    /** The device's gallery: each picture is the photo at path. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; the test sets it before each
         * pick and every query reads it.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever the uri or selection, there is exactly one row with the path in its only
            // value; MatrixCursor.addRow rejects a row whose length differs from the column count,
            // so the projection must have one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports JPEG.
            return "image/jpeg";
        }

        /** The media scanner, asked when the camera is given a file to write: its address. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/2"));
            return out;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts store nothing and return null; the deletes and updates below change nothing
            // and report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
