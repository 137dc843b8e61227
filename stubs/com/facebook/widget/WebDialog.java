package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

/**
 * Stand-in for the Facebook SDK's requests dialog. show() completes at once, as if the user sent
 * the request: its parameters are posted to "me/apprequests" and the listener gets the new
 * object's id as "request", or a FacebookException without an open session.
 */
public class WebDialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class RequestsDialogBuilder {
        private final Session mSession;
        private final Bundle mParameters;

        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            mSession = session;
            mParameters = parameters;
        }

        public WebDialog build() {
            return new WebDialog(mSession, mParameters);
        }
    }

    private final Session mSession;
    private final Bundle mParameters;
    private OnCompleteListener mListener;

    private WebDialog(Session session, Bundle parameters) {
        mSession = session;
        mParameters = parameters;
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        mListener = listener;
    }

    public void show() {
        Response response = new Request(mSession, "me/apprequests", mParameters, HttpMethod.POST, null)
                .executeAndWait();
        if (response.getError() != null) {
            mListener.onComplete(null, new FacebookException(response.getError().getErrorMessage()));
        } else {
            Bundle values = new Bundle();
            values.putString("request", response.getGraphObject().getInnerJSONObject().optString("id"));
            mListener.onComplete(values, null);
        }
    }
}
