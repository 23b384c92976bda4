/*
 * Typed read access to "BestPerDay" rows: a bar, a day-of-week number and a total, read as stored
 * with no conversion.
 */
package com.norvavio.barking.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("BestPerDay")
public class ParseBestPerDay extends ParseObject {

    /*
     * Getters
     */

    public ParseBar getBar() {
        return (ParseBar) getParseObject("bar");
    }

    public int getDayOfTheWeek() {
        return getInt("dayOfTheWeek");
    }

    public int getTotal() {
        return getInt("total");
    }

}
