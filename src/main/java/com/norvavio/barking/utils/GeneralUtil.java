package com.norvavio.barking.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.norvavio.barking.R;
import com.norvavio.barking.core.NorvavioApplication;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.parse.ParseHop;
import com.norvavio.barking.model.user.User;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.parse.ParseInstallation;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.Minutes;
import org.joda.time.Years;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers shared by the screens: image options, analytics, ages, counts, text and images.
 */
public class GeneralUtil {

    public static final int IMAGE_LOADER_THREAD_POOL_SIZE = 3;

    /** Images kept in memory and on disk. */
    public static final DisplayImageOptions defaultDisplayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();

    /** User pictures: as the default, with the user placeholder when there is no picture. */
    public static final DisplayImageOptions userImageLoaderConfiguration = new DisplayImageOptions.Builder()
            .cloneFrom(defaultDisplayImageOptions)
            .showImageForEmptyUri(R.drawable.user_placeholder_red)
            .showImageOnFail(R.drawable.user_placeholder_red)
            .build();

    /** Side in pixels asked of the Facebook picture for a full-screen view. */
    private static final int USER_IMAGE_HD_SIZE = 720;

    private static final String PUBLISH_PERMISSION = "publish_actions";

    public enum ScalingLogic {
        /** The whole source fits in the destination box, keeping its aspect ratio. */
        FIT
    }

    /**
     * Sends an analytics screen hit named by the string stringResId.
     */
    public static void sendTrack(Context ctx, int stringResId) {
        if (ctx == null) {
            return;
        }
        Tracker t = ((NorvavioApplication) ctx.getApplicationContext()).getTracker();
        t.setScreenName(ctx.getString(stringResId));
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Whole years from birthDate to today; 0 for a null birth date (no age).
     */
    public static int calcAge(Date birthDate) {
        if (birthDate == null) {
            return 0;
        }
        return Years.yearsBetween(new LocalDate(birthDate), LocalDate.now()).getYears();
    }

    /**
     * Counts the hops at this bar (totalOn), the friends among their users (totalFriends), men and
     * women, and their shares. As on a hop-in share, any gender other than "male" counts as a
     * woman. Null lists count as empty.
     */
    public static CounterUtil counterPercentages(ParseBar bar, List<ParseHop> hops,
            List<ParseUser> friends) {
        CounterUtil counter = new CounterUtil();
        if (bar == null || hops == null) {
            return counter;
        }

        Set<String> friendIds = new HashSet<String>();
        if (friends != null) {
            for (ParseUser friend : friends) {
                friendIds.add(friend.getObjectId());
            }
        }

        for (ParseHop hop : hops) {
            ParseBar hopBar = hop.getBar();
            if (hopBar == null || !bar.hasSameId(hopBar)) {
                continue;
            }
            counter.totalOn++;

            ParseUser user = hop.getUser();
            if (user == null) {
                counter.woman++;
                continue;
            }
            if (friendIds.contains(user.getObjectId())) {
                counter.totalFriends++;
            }
            if ("male".equals(user.getString("gender"))) {
                counter.man++;
            } else {
                counter.woman++;
            }
        }

        counter.calculatePercentages();
        return counter;
    }

    /**
     * How long ago date was, measured from now: "N min" under an hour, "N h" under a day, and the
     * date in the given format after that. A null date gives "".
     */
    public static String formatTimeAgoLabel(Date date, DateTime now, SimpleDateFormat formatter) {
        if (date == null) {
            return "";
        }
        int minutes = Math.max(Minutes.minutesBetween(new DateTime(date), now).getMinutes(), 1);
        if (minutes < 60) {
            return minutes + " min";
        }
        if (minutes < 24 * 60) {
            return (minutes / 60) + " h";
        }
        if (formatter == null) {
            formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        }
        return formatter.format(date);
    }

    /**
     * The text without diacritics: "São José" becomes "Sao Jose".
     */
    public static String removeAccents(String text) {
        if (text == null) {
            return null;
        }
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
    }

    /**
     * Reads a me/permissions Graph answer, {"data":[{"permission":..., "status":...}]}; true only
     * when the permission is listed as granted.
     */
    public static boolean hasPermission(JSONObject graphPermissionsAnswer, String permission) {
        if (graphPermissionsAnswer == null) {
            return false;
        }
        JSONArray data = graphPermissionsAnswer.optJSONArray("data");
        if (data == null) {
            return false;
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            if (item != null && permission.equals(item.optString("permission"))
                    && "granted".equals(item.optString("status"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks Facebook for publish_actions; the answer arrives in the fragment's onActivityResult.
     */
    public static void requestPublishPermissions(Fragment fragment) {
        LoginManager.getInstance().logInWithPublishPermissions(fragment,
                Arrays.asList(PUBLISH_PERMISSION));
    }

    /**
     * True when the device has a back or front camera.
     */
    public static boolean hasCamera(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    /**
     * Width of the screen in pixels.
     */
    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * A new file for a camera picture in the shared pictures folder, or null when external storage
     * cannot be written.
     */
    public static File getImageFileDir() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "BarKing");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
                + ".jpg";
        return new File(dir, name);
    }

    /**
     * Scales src to fit in dstWidth x dstHeight, keeping its aspect ratio.
     */
    public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight,
            ScalingLogic logic) {
        float scale = Math.min((float) dstWidth / src.getWidth(),
                (float) dstHeight / src.getHeight());
        int width = Math.max(1, Math.round(src.getWidth() * scale));
        int height = Math.max(1, Math.round(src.getHeight() * scale));
        return Bitmap.createScaledBitmap(src, width, height, true);
    }

    /**
     * The user's picture for a full-screen view: the uploaded file or stored URL as
     * User.getUserImage picks it, or else the Facebook picture at a larger size.
     */
    public static String getUserImageHd(ParseUser user) {
        String url = User.getUserImage(user);
        if (user.getParseFile("profilePicture") == null
                && TextUtils.isEmpty(user.getString("profilePictureUrl"))) {
            url += "&width=" + USER_IMAGE_HD_SIZE + "&height=" + USER_IMAGE_HD_SIZE;
        }
        return url;
    }

    public static ParseQuery<ParseInstallation> getAndroidInstalationQuery() {
        return ParseInstallation.getQuery().whereEqualTo("deviceType", "android");
    }

    public static ParseQuery<ParseInstallation> getIosInstalationQuery() {
        return ParseInstallation.getQuery().whereEqualTo("deviceType", "ios");
    }

}
