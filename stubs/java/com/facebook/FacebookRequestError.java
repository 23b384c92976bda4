// Stand-in for the Facebook SDK's FacebookRequestError: why a Graph request failed, as the Graph
// stand-in told it ({"error":{"message","type","code"}}) or as the connection failed (status -1).
package com.facebook;

public final class FacebookRequestError {

    private final int mHttpStatus;
    private final int mErrorCode;
    private final String mErrorType;
    private final String mErrorMessage;

    FacebookRequestError(int httpStatus, int errorCode, String errorType, String errorMessage) {
        mHttpStatus = httpStatus;
        mErrorCode = errorCode;
        mErrorType = errorType;
        mErrorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "{HttpStatus: " + mHttpStatus + ", errorCode: " + mErrorCode + ", errorType: " + mErrorType
                + ", errorMessage: " + mErrorMessage + "}";
    }
}
