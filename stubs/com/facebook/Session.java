package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's Session; its sign-in always accepts. Opening makes the active
 * session with a new access token and calls back OPENED. New permissions are granted later on the
 * main thread, as an activity result would come back, with a new token and OPENED_TOKEN_UPDATED.
 * Closing clears the token.
 */
public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        private StatusCallback mCallback;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }
    }

    private static Session sActiveSession;

    private String mAccessToken = UUID.randomUUID().toString();
    private boolean mClosed;

    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
                                            StatusCallback callback) {
        sActiveSession = new Session();
        callback.call(sActiveSession, SessionState.OPENED, null);
        return sActiveSession;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public boolean isClosed() {
        return mClosed;
    }

    public void closeAndClearTokenInformation() {
        mAccessToken = null;
        mClosed = true;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        requestNewPermissions(request);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        requestNewPermissions(request);
    }

    private void requestNewPermissions(final NewPermissionsRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mAccessToken = UUID.randomUUID().toString();
                request.mCallback.call(Session.this, SessionState.OPENED_TOKEN_UPDATED, null);
            }
        });
    }
}
