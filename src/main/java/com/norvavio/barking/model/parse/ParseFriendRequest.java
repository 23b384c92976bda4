/*
 * Typed read access to "FriendRequest" rows: the sending and receiving users, the receiver's
 * Facebook id, and whether the request was accepted.
 */
package com.norvavio.barking.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("FriendRequest")
public class ParseFriendRequest extends ParseObject {

    /*
     * Getters
     */

    public ParseUser getFrom() {
        return getParseUser("fromUser");
    }

    public ParseUser getTo() {
        return getParseUser("toUser");
    }

    public String getToFacebookId() {
        return getString("toUserFacebookId");
    }

    public boolean isAccepted() {
        return getBoolean("accepted");
    }

}
