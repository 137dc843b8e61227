package com.facebook;

/**
 * Stand-in for the Facebook SDK's error of a graph request.
 */
public class FacebookRequestError {

    private final String mErrorMessage;

    public FacebookRequestError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
