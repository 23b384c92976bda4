/*
 * Copies profile fields from a Facebook Graph JSON object onto a Parse user, and finds the URL of
 * a user's profile image. updateUserByGraph writes the fields one at a time and uses
 * getUserInterest to reduce the interested_in array to a single value. getUserImage tries three
 * sources in order: an uploaded Parse file, then a stored URL, then a Graph picture URL built from
 * facebookId.
 */
package com.norvavio.barking.model.user;

import com.norvavio.barking.R;
import com.norvavio.barking.core.NorvavioApplication;

import com.parse.ParseFile;
import com.parse.ParseUser;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
    /**
     * The facebookId fills the %s and the result is appended to the Graph base URL, so id "42"
     * gives "42/picture?type=large".
     */
    private static final String FACEBOOK_IMAGE_PATH = "%s/picture?type=large";

    /**
     * A null currentUser means the logged-in Parse user. Name and id use get(), which throws
     * JSONException when the key is missing; the catch then skips every later field but keeps the
     * ones already put. Gender is first reset to "" so an old value is cleared when Graph leaves
     * it out.
     */
    public static void updateUserByGraph(JSONObject user, ParseUser currentUser) {
        if (currentUser == null)
            currentUser = ParseUser.getCurrentUser();

        try {
            currentUser.put("name", user.get("name"));
            currentUser.put("facebookId", user.get("id"));
            currentUser.put("gender", "");

            // optional graph fields may be missing, so they are read with opt()
            if (user.opt("gender") != null)
                currentUser.put("gender", user.opt("gender"));

            if (user.opt("birthday") != null) {
                // The birthday must be in MM/dd/yyyy form; for example "07/04/1990" is stored as
                // that day at midnight.
                currentUser.put("birthDate", LocalDateTime.parse(String.valueOf(user.opt("birthday")),
                        DateTimeFormat.forPattern("MM/dd/yyyy")).toDate());
            }

            if (user.opt("relationship_status") != null)
                currentUser.put("relationshipStatus", user.opt("relationship_status"));

            if (user.opt("email") != null)
                currentUser.put("email", user.opt("email"));

            // interestedIn is written only when the value parses as an array; otherwise the stored
            // value stays as it was.
            String interest = getUserInterest(user.opt("interested_in"));
            if (interest != null)
                currentUser.put("interestedIn", interest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String getUserImage(ParseUser user) {
        String imageUrl;
        ParseFile parseImage = user.getParseFile("profilePicture");

        if (parseImage == null) {
            imageUrl = user.getString("profilePictureUrl");
            if (imageUrl == null || imageUrl.isEmpty()) imageUrl = NorvavioApplication.instance.getString(R.string.facebook_graph_url) + String.format(FACEBOOK_IMAGE_PATH, user.getString("facebookId"));
        } else {
            imageUrl = parseImage.getUrl();
        }

        return imageUrl;
    }

    /**
     * Returns the gender the user is interested in, or "both" when there is more than one.
     *
     * @param property 'interests'
     * @return the interested gender, or null when the property is missing or invalid
     */
    public static String getUserInterest(Object property) {
        String interestedIn = null;
        try {
            if (property != null) {
                // The value's string form is parsed as a JSON array, so ["female"] gives "female"
                // and ["male","female"] gives BOTH. An empty array also gives BOTH, because its
                // length is not 1.
                JSONArray array = new JSONArray(property.toString());
                if(array.length() == 1)
                    interestedIn = array.getString(0);
                else
                    interestedIn = UserInterest.BOTH;
            }
        } catch (Exception e) {
            // A value that is not a JSON array ends up here, and null is returned.
            e.printStackTrace();
        }
        return interestedIn;
    }

}
