// Stand-in for the Facebook SDK's FacebookException: an error reported to a FacebookCallback.
package com.facebook;

public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
