package com.norvavio.barking.utils;

import android.content.Context;

import com.parse.ParseObject;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders Parse objects by a string field, following the rules of the user's language (accents
 * and case do not push a name to the end). Objects without the field come last.
 */
public class ComparatorUtil implements Comparator<ParseObject> {

    private final String mKey;
    private final Collator mCollator;

    public ComparatorUtil(Context context, String key) {
        mKey = key;
        Locale locale = Locale.getDefault();
        if (context != null) {
            locale = context.getResources().getConfiguration().locale;
        }
        mCollator = Collator.getInstance(locale);
        mCollator.setStrength(Collator.SECONDARY);
    }

    @Override
    public int compare(ParseObject lhs, ParseObject rhs) {
        String left = lhs.getString(mKey);
        String right = rhs.getString(mKey);
        if (left == null) {
            return right == null ? 0 : 1;
        }
        if (right == null) {
            return -1;
        }
        return mCollator.compare(left, right);
    }

}
