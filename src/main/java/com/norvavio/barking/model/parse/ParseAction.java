/*
 * Typed read access to Parse "Action" rows, each tying a user to a bar with a type string.
 */
package com.norvavio.barking.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("Action")
public class ParseAction extends ParseObject {

    /*
     * Getters
     */

    public ParseUser getUser() {
        return getParseUser("user");
    }

    public ParseBar getBar() {
        return (ParseBar) getParseObject("bar");
    }

    public String getType() {
        return getString("type");
    }

    /*
     * Types
     */

    public static class ActionType {

        /**
         * Values expected in the "type" field that getType returns.
         */
        public final static String FAVORITE = "favorite";
        public final static String HOP = "hop";
        public final static String JOIN = "join";
        public final static String PLAN = "plan";

    }
}
