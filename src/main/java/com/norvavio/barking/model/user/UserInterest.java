/*
 * Values stored in interestedIn; User.getUserInterest picks BOTH for arrays with more than one
 * entry.
 */
package com.norvavio.barking.model.user;

public final class UserInterest {
    public static final String MAN = "male";
    public static final String WOMAN = "female";
    public static final String BOTH = "both";
}
