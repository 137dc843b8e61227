package com.facebook;

/**
 * Stand-in for the Facebook SDK's session states, those that FacebookBridgeForUnity names.
 */
public enum SessionState {
    CREATED,
    CREATED_TOKEN_LOADED,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
