/*
 * Gender values as plain strings; UserInterest uses the same strings.
 */
package com.norvavio.barking.model.user;

public final class UserGender {
    public static final String MALE = "male";
    public static final String FEMALE = "female";
    public static final String BOTH = "both";
}
