/*
 * Maps Parse "Bar" rows to typed getters and lets a bar travel between Android components as a
 * Parcelable. Writing and reading use the same fixed field order. Equality and hashing both rest
 * on the object id.
 */
package com.norvavio.barking.model.parse;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

@ParseClassName("Bar")
public class ParseBar extends ParseObject implements Parcelable {

    /*
     * Getters
     */

    public String getName() {
        return getString("name");
    }

    public String getProfilePictureURL() {
        return getKey("profilePictureURL");
    }

    public List<String> getPictures() {
        return getList("pictures");
    }

    public String getWebsite() {
        return getKey("website");
    }

    public String getPhoneNumber() {
        return getKey("phoneNumber");
    }

    public ParseAddress getAddress() {
        return (ParseAddress) getParseObject("address");
    }

    public ParseGeoPoint getLocation() {
        return getParseGeoPoint("geoPoint");
    }

    /**
     * Turns a missing string into "", so website, phone and picture URL are never null. Name is
     * read without this.
     */
    private String getKey(String key) {
        return getString(key) != null ? getString(key) : "";
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ParseBar))
            return false;
        ParseBar matchBar = (ParseBar) o;
        // Two bars are equal when their object ids match, whatever their other fields hold.
        return matchBar.hasSameId(this);
    }

    @Override
    public int hashCode() {
        // Needs an object id, and an unsaved bar has none to hash.
        return getObjectId().hashCode();
    }

    /**
     * The order is id, name, picture URL, picture list, website, phone, latitude, longitude, and
     * createFromParcel must read in exactly this order. The location is dereferenced directly, so
     * the bar needs a geoPoint.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getObjectId());
        dest.writeString(getName());
        dest.writeString(getProfilePictureURL());
        dest.writeStringList(getPictures());
        dest.writeString(getWebsite());
        dest.writeString(getPhoneNumber());
        dest.writeDouble(getLocation().getLatitude());
        dest.writeDouble(getLocation().getLongitude());
    }

    public static final Creator<ParseBar> CREATOR = new Creator<ParseBar>() {

        @Override
        public ParseBar createFromParcel(Parcel source) {
            ParseBar parseBar = new ParseBar();

            parseBar.setObjectId(source.readString());
            parseBar.put("name", source.readString());
            parseBar.put("profilePictureURL", source.readString());

            List<String> pictures = new ArrayList<>();
            source.readStringList(pictures);
            parseBar.put("pictures", pictures);

            parseBar.put("website", source.readString());
            parseBar.put("phoneNumber", source.readString());
            // Java evaluates arguments left to right, so latitude is read before longitude,
            // matching the write order.
            parseBar.put("geoPoint", new ParseGeoPoint(source.readDouble(), source.readDouble()));

            return parseBar;
        }

        @Override
        public ParseBar[] newArray(int size) {
            return null;
        }
    };
}
