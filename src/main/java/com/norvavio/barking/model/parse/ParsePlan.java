/*
 * Typed read access to Parse "Plan" rows linking a user, a bar and a hop. The casts assume those
 * pointers hold Bar and Hop objects.
 */
package com.norvavio.barking.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("Plan")
public class ParsePlan extends ParseObject {

    /*
     * Getters
     */

    public ParseUser getUser() {
        return getParseUser("user");
    }

    public ParseBar getBar() {
        return (ParseBar) getParseObject("bar");
    }

    public ParseHop getHop() {
        return (ParseHop) getParseObject("hop");
    }
}
