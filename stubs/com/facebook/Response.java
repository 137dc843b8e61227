package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's answer to a graph request: a graph object or an error.
 */
public class Response {

    private final GraphObject mGraphObject;
    private final FacebookRequestError mError;

    Response(final JSONObject body, FacebookRequestError error) {
        mGraphObject = body == null ? null : new GraphObject() {
            @Override
            public JSONObject getInnerJSONObject() {
                return body;
            }
        };
        mError = error;
    }

    public GraphObject getGraphObject() {
        return mGraphObject;
    }

    public FacebookRequestError getError() {
        return mError;
    }
}
