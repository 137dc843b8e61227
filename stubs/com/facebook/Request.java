/*
 * Every Request shares the static graph and id counter, so objects posted earlier in the process
 * stay visible, and ids count up from 1000 as decimal strings. A DELETE treats its path as the id
 * and searches every stored path for it. executeAndWait answers synchronously under the graph
 * lock; a batch posts one main-looper task that runs its requests in order, each handing its
 * Response to its own callback.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's graph request. The graph lives in memory for the process: a POST
 * stores its parameters as a new object with a new id under its path, a GET answers the objects
 * stored under the path, and a DELETE of an id removes that object. Without an open session, or
 * for an unknown id, the answer is an error. Batches complete later on the main thread.
 */
public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private static final HashMap<String, List<JSONObject>> sGraph = new HashMap<String, List<JSONObject>>();
    private static int sNextId = 1000;

    private final Session mSession;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
                   Callback callback) {
        mSession = session;
        // "/me/x" and "me/x" are the same path
        mGraphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        mParameters = parameters;
        mHttpMethod = httpMethod;
        mCallback = callback;
    }

    public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
        return new Request(session, "me/friends", new Bundle(), HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                List<GraphUser> users = new ArrayList<GraphUser>();
                JSONArray data = response.getGraphObject() == null ? new JSONArray()
                        : response.getGraphObject().getInnerJSONObject().optJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    final JSONObject user = data.optJSONObject(i);
                    users.add(new GraphUser() {
                        @Override
                        public JSONObject getInnerJSONObject() {
                            return user;
                        }
                    });
                }
                callback.onCompleted(users, response);
            }
        });
    }

    public static void executeBatchAsync(Request... requests) {
        executeBatchAsync(Arrays.asList(requests));
    }

    public static void executeBatchAsync(final List<Request> requests) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Request request : requests) {
                    request.mCallback.onCompleted(request.executeAndWait());
                }
            }
        });
    }

    public Response executeAndWait() {
        if (mSession == null || mSession.isClosed()) {
            return new Response(null, new FacebookRequestError("No open session"));
        }
        synchronized (sGraph) {
            try {
                JSONObject body = new JSONObject();
                if (mHttpMethod == HttpMethod.POST) {
                    JSONObject object = new JSONObject();
                    for (String key : mParameters.keySet()) {
                        object.put(key, mParameters.get(key));
                    }
                    object.put("id", Integer.toString(sNextId++));
                    if (!sGraph.containsKey(mGraphPath)) {
                        sGraph.put(mGraphPath, new ArrayList<JSONObject>());
                    }
                    sGraph.get(mGraphPath).add(object);
                    body.put("id", object.getString("id"));
                } else if (mHttpMethod == HttpMethod.GET) {
                    List<JSONObject> objects = sGraph.get(mGraphPath);
                    body.put("data", new JSONArray(objects == null ? new ArrayList<JSONObject>() : objects));
                } else {
                    for (List<JSONObject> objects : sGraph.values()) {
                        for (Iterator<JSONObject> it = objects.iterator(); it.hasNext(); ) {
                            if (it.next().getString("id").equals(mGraphPath)) {
                                it.remove();
                                return new Response(body.put("success", true), null);
                            }
                        }
                    }
                    return new Response(null, new FacebookRequestError("Unknown object " + mGraphPath));
                }
                return new Response(body, null);
            } catch (Exception e) {
                return new Response(null, new FacebookRequestError(e.getMessage()));
            }
        }
    }
}
