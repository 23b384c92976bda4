package com.norvavio.barking.utils;

/**
 * People counted at a bar: everyone on it, the friends among them, men, women and the two shares
 * as whole percentages. It travels in intents as an int array (see toIntArray).
 */
public class CounterUtil {

    public int totalOn;
    public int totalFriends;
    public int man;
    public int woman;
    public int manPercent;
    public int womanPercent;

    public CounterUtil() {
    }

    /**
     * Reads an array made by toIntArray. A null or short array leaves the missing counts at 0.
     */
    public CounterUtil(int[] values) {
        if (values != null) {
            int[] all = new int[6];
            System.arraycopy(values, 0, all, 0, Math.min(values.length, all.length));
            totalOn = all[0];
            totalFriends = all[1];
            man = all[2];
            woman = all[3];
            manPercent = all[4];
            womanPercent = all[5];
        }
    }

    public int[] toIntArray() {
        return new int[] {totalOn, totalFriends, man, woman, manPercent, womanPercent};
    }

    /**
     * Recomputes both shares from man, woman and totalOn, rounded to whole numbers; 0 when nobody
     * is on the bar.
     */
    public void calculatePercentages() {
        if (totalOn > 0) {
            manPercent = Math.round(man * 100f / totalOn);
            womanPercent = Math.round(woman * 100f / totalOn);
        } else {
            manPercent = 0;
            womanPercent = 0;
        }
    }

}
