/*
 * Maps Parse "Hop" rows linking a user, a bar and an end time, and lets them be parcelled. The
 * parcel holds the object id, then the end time, then the user written through UserParcel. The
 * reader must consume them in that order.
 */
package com.norvavio.barking.model.parse;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvavio.barking.model.user.UserParcel;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Date;

@ParseClassName("Hop")
public class ParseHop extends ParseObject implements Parcelable {

    /*
     * Getters
     */

    public ParseUser getUser() {
        return getParseUser("user");
    }

    public ParseBar getBar() {
        return (ParseBar) getParseObject("bar");
    }

    public Date getEnd() {
        return getDate("endedAt");
    }

    /**
     * A hop read back from a parcel has no bar, and reads "Hop_bar: null".
     */
    @Override
    public String toString(){
        return "Hop_bar: " + (getBar() == null ? null : getBar().getName());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getObjectId());
        Date endedAt = getEnd();
        // A missing end time is written as the value 1, which createFromParcel reads back as no
        // end time.
        if (endedAt == null)
            dest.writeLong(1);
        else
            dest.writeLong(getEnd().getTime());
        // The user's fields follow the end time, and UserParcel.readFromParcel must consume them
        // from the same position.
        UserParcel parcel = new UserParcel(getUser());
        parcel.writeToParcel(dest, flags);
    }

    public static final Creator<ParseHop> CREATOR = new Creator<ParseHop>() {

        @Override
        public ParseHop createFromParcel(Parcel source) {
            ParseHop parseHop = new ParseHop();
            parseHop.setObjectId(source.readString());
            long milliseconds = source.readLong();
            // Any value other than 1 is taken as epoch milliseconds.
            if (milliseconds != 1 )
                parseHop.put("endedAt", new Date(milliseconds));

            UserParcel parcel = UserParcel.readFromParcel(source);
            ParseUser user = parcel.getUser();
            parseHop.put("user", user);

            return parseHop;
        }

        @Override
        public ParseHop[] newArray(int size) {
            return null;
        }
    };
}
