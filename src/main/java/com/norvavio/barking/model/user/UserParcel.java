/*
 * Wraps a Parse user so it can be passed through an Android Parcel. writeToParcel flattens a fixed
 * set of fields in a fixed order, and readFromParcel reads them back in that same order into a new
 * ParseUser, so the two methods must always change together. A missing string is sent as "", and a
 * missing birth date is sent as 0. The uploaded picture crosses only as its URL and comes back as
 * profilePictureUrl, which User.getUserImage reads when no file is attached.
 */
package com.norvavio.barking.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseFile;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class UserParcel implements Parcelable {
    private final ParseUser mUser;

    /**
     * A null argument means the logged-in user; if nobody is logged in, mUser stays null and
     * writeToParcel throws.
     */
    public UserParcel(ParseUser user) {
        if (user == null) {
            mUser = ParseUser.getCurrentUser();
        } else {
            mUser = user;
        }
    }

    public final ParseUser getUser() {
        return mUser;
    }

    //region Parcel

    public static final Parcelable.Creator<UserParcel> CREATOR = new Parcelable.Creator<UserParcel>() {

        @Override
        public UserParcel createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public UserParcel[] newArray(int size) {
            return null;
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    public static UserParcel readFromParcel(Parcel source) {
        ParseUser user = new ParseUser();

        // Read order: id, friends, gender, interestedIn, name, birth date, picture URL,
        // facebookId, relationshipStatus, alert flag.
        user.setObjectId(source.readString());

        List<String> friends = new ArrayList<>();
        source.readStringList(friends);
        user.put("friends", friends);

        user.put("gender", source.readString());
        user.put("interestedIn", source.readString());
        user.put("name", source.readString());

        long date = source.readLong();
        // 0 is the marker for "no birth date"; dates before 1970 are negative and are restored.
        if (date != 0)
            user.put("birthDate", new Date(date));

        String userPicture = source.readString();
        // The writer sends "" when there is no picture, so in that case no URL is stored.
        if (!userPicture.isEmpty())
            user.put("profilePictureUrl", userPicture);

        user.put("facebookId", source.readString());
        user.put("relationshipStatus", source.readString());
        // The writer sends the flag as 1 or 0.
        user.put("notShowEstimateAlert", source.readInt() > 0);
        return new UserParcel(user);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (mUser == null)
            throw new NullPointerException("User is null use setUser before serialize this object");

        parcel.writeString(mUser.getObjectId());
        List<String> friends = mUser.getList("friends");
        parcel.writeStringList(friends);
        // Null gender, interest, name, facebookId and relationship status are written as "", so
        // after a round trip they read back as "" and not null (ParseObject.put refuses null).
        parcel.writeString(mUser.getString("gender")==null?"":mUser.getString("gender"));
        parcel.writeString(mUser.getString("interestedIn")== null?"":mUser.getString("interestedIn"));
        parcel.writeString(mUser.getString("name") == null ? "" : mUser.getString("name"));
        if (mUser.getDate("birthDate") != null) {
            parcel.writeLong(mUser.getDate("birthDate").getTime());
        } else {
            parcel.writeLong(0);
        }

        // Only the file's URL is written; the reader stores it under profilePictureUrl, not
        // profilePicture.
        ParseFile profilePicture = mUser.getParseFile("profilePicture");
        if (profilePicture == null) {
            parcel.writeString("");
        } else {
            parcel.writeString(profilePicture.getUrl());
        }

        parcel.writeString(mUser.getString("facebookId") == null ? "" : mUser.getString("facebookId"));
        parcel.writeString(mUser.getString("relationshipStatus") == null?"":mUser.getString("relationshipStatus"));
        parcel.writeInt(mUser.getBoolean("notShowEstimateAlert") ? 1 : 0);
    }

    //endregion
}
