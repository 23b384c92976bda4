/*
 * Typed read access to Statistics rows for a hop: a women percentage and an empty-to-full ratio.
 */
package com.norvavio.barking.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Class responsible for management of the Statistics table
 */
@ParseClassName("Statistics")
public class ParseStatistics extends ParseObject {

    /*
     * Getters
     */

    public ParseHop getHop() { return (ParseHop) getParseObject("hop"); }

    /**
     * Reads the key "womenPercentage", not "womanPercentage".
     */
    public int getWomanPercentage() {
        return getInt("womenPercentage");
    }

    public double getEmptyFullRatio() {
        return getDouble("emptyFullRatio");
    }

}
