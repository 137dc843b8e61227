/*
 * Connects Unity scripts to the Facebook Android SDK session, request dialog and Graph API, and
 * answers each call asynchronously through UnityPlayer.UnitySendMessage to the given game object
 * and method. Every reply is a string built by RequestResult.getText, a numeric result code, "::",
 * then a payload such as a token, a request id, JSON or an error text. Graph calls pass through a
 * chain of graphRequest overloads into one method, which batches the requests on the UI thread of
 * UnityPlayer.currentActivity. The SDK's active Session is the only shared state, so the Graph,
 * dialog and token calls act on whatever session is active when they run.
 */
package com.jaldatra.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FacebookBridgeForUnity {

    protected enum RequestResult {
        Success, AlreadyConnected, RequestAlreadyInProgress, IsNotConnected, Fail, TimeOut;

        /**
         * The code is the enum ordinal, so Success gives "0::token" and Fail gives "4::message";
         * reordering the constants changes the codes Unity receives.
         */
        public String getText(String baseText) {
            return Integer.toString(ordinal()) + "::" + baseText;
        }
    }

    /**
     * The shared entry point. The class has no instance fields, so this object carries no state.
     */
    public static FacebookBridgeForUnity instance = new FacebookBridgeForUnity();

    public void logIn(final Activity activity, final String gameObjectName,
                      final String methodName, boolean openForRead, final String[] permissions) {
        // Start an Open request
        Session.openActiveSession(activity, true,
                new SessionUpdateCallback(activity, gameObjectName,
                        methodName, permissions, openForRead));
    }

    public void logOut() {

        Session session = Session.getActiveSession();
        // Only an existing session that is not closed is closed, and its cached token is cleared
        // too, so the next logIn has to authenticate again.
        if (session != null && !session.isClosed()) {
            session.closeAndClearTokenInformation();
        }
    }

    public void getPicture(final String gameObjectName, final String methodName,
                           String[] userId, String[] userDatas, String[] fbFields) {
        //First make a combination with each user ID
        for (int i = 0; i < userId.length; i++) {
            // Changes the caller's array in place: "123" becomes "123/picture".
            userId[i] = userId[i] + "/picture";
        }
        Bundle params = new Bundle();

        //Now parse fbFields to get all request parameter
        for (int i = 0; i < fbFields.length; i += 2) {
            String field = fbFields[i];
            String value = fbFields[i + 1];
            params.putString(field, value);
        }

        // An entry of userDatas is prefixed to its matching reply only when userDatas has the same
        // length as userId.
        graphRequest(gameObjectName, methodName, userId, "GET", params, userDatas);
    }

    public void getFriends(final String gameObjectName,
                           final String methodName) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            public void run() {
                Request friendsRequest = Request.newMyFriendsRequest(
                        Session.getActiveSession(),
                        new Request.GraphUserListCallback() {

                            @Override
                            public void onCompleted(List<GraphUser> users,
                                                    Response response) {

                                // The parsed users list is ignored. The raw response goes to Unity
                                // with an empty data prefix.
                                callbackUnity(gameObjectName, methodName, "", response);

                            }
                        });

                Request.executeBatchAsync(friendsRequest);
            }
        });
    }

    /**
     * Send a request to FB
     *
     * @param gameObjectName The callback game object
     * @param methodName     the callback method
     * @param parameterArgs  The additionnal parameter for the FB dialog
     */
    public void sendRequest(final Activity activity, final String gameObjectName,
                            final String methodName, final String[] parameterArgs) {

        // An odd count cannot form name/value pairs, so the call is dropped, and only a log line
        // tells of it.
        if (parameterArgs.length % 2 != 0) {
            Log.e("BHVR.Lib",
                    "The last argument need to be an array containing even elements");
            return;
        }
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            public void run() {

                Bundle params = new Bundle();
                // Adding in the additionnal parameter
                for (int i = 0; i < parameterArgs.length; i += 2) {
                    String field = parameterArgs[i];
                    String value = parameterArgs[i + 1];
                    params.putString(field, value);
                }

                // Create and show dialog
                WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(
                        activity, Session.getActiveSession(), params)).build();
                requestsDialog
                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                            @Override
                            public void onComplete(Bundle values,
                                                   FacebookException error) {

                                // An SDK error, including one the dialog raises, is reported as
                                // code 4 with the exception message.
                                if (error != null) {
                                    UnityPlayer.UnitySendMessage(gameObjectName,
                                            methodName, RequestResult.Fail
                                                    .getText(error
                                                            .getMessage()));
                                } else {

                                    final String request_id = values
                                            .getString("request");
                                    // With no "request" key, Success is still sent, as
                                    // "0::cancelled", so Unity must check the payload to tell a
                                    // cancel from a sent request.
                                    if (request_id != null) {
                                        UnityPlayer.UnitySendMessage(
                                                gameObjectName, methodName,
                                                RequestResult.Success
                                                        .getText(request_id));
                                    } else {
                                        UnityPlayer.UnitySendMessage(
                                                gameObjectName, methodName,
                                                RequestResult.Success
                                                        .getText("cancelled"));
                                    }
                                }
                            }
                        });

                requestsDialog.show();
            }
        });
    }

    public void getMessages(final String gameObjectName,
                            final String methodName) {
        graphRequest(gameObjectName, methodName, "/me/apprequests", "GET",
                new Bundle());
    }

    public void deleteMessage(final String gameObjectName,
                              final String methodName, final String requestId) {
        // The request id itself is the Graph path, and DELETE removes that object.
        graphRequest(gameObjectName, methodName, requestId, "DELETE",
                new Bundle());
    }

    public void postScore(final String gameObjectName,
                          final String methodName, final int score) {
        Bundle params = new Bundle();
        // The Graph API takes parameters as strings, so 1500 is sent as "1500".
        params.putString("score", score + "");
        graphRequest(gameObjectName, methodName, "me/scores", "POST", params);
    }

    /**
     * Get the score for a list of user
     *
     * @param gameObjectName
     * @param methodName
     * @param userIds        the ids of the users whose scores are requested
     */
    public void getScore(final String gameObjectName,
                         final String methodName, String[] userIds) {

        for (int i = 0; i < userIds.length; i++) {
            // Changes the caller's array in place, "42" becoming "42/scores". A null userData list
            // leaves every reply without a prefix.
            userIds[i] = userIds[i] + "/scores";
        }

        graphRequest(gameObjectName, methodName, userIds, "GET", new Bundle(),
                null);
    }

    public void graphRequest(final String gameObjectName,
                             final String methodName, String graphPath, String httpMethod) {
        // An empty parameter list adds no fields to the request.
        graphRequest(gameObjectName, methodName, graphPath, httpMethod,
                new String[0]);
    }

    public void graphRequest(final String gameObjectName,
                             final String methodName, String graphPath, String httpMethod,
                             String[] parameterArgs) {
        graphRequest(gameObjectName, methodName, graphPath, httpMethod,
                parameterArgs, null);
    }

    /**
     * Do a request on the graph
     *
     * @param gameObjectName the callback gameobject
     * @param methodName     the callback method that take a string parameter
     * @param graphPath      the graph path like /me/friends
     * @param httpMethod     the http method to use
     * @param parameterArgs  the additionnal parameter for the request, as
     *                       alternating names and values
     * @param userData       User data associated to this request (can be null)
     */
    public void graphRequest(final String gameObjectName,
                             final String methodName, String graphPath, String httpMethod,
                             String[] parameterArgs, String userData) {
        if (parameterArgs.length % 2 != 0) {
            Log.e("BHVR.Lib",
                    "The last argument need to be an array containing even elements");
            return;
        }

        Bundle bparams = new Bundle();
        for (int i = 0; i < parameterArgs.length; i += 2) {
            String field = parameterArgs[i];
            String value = parameterArgs[i + 1];
            bparams.putString(field, value);
        }

        // A single userData is wrapped in a one-element array so that its length matches the
        // single path and it is used as the prefix.
        graphRequest(gameObjectName, methodName, new String[]{graphPath},
                httpMethod, bparams, userData == null ? null
                        : new String[]{userData});
    }

    protected void graphRequest(final String gameObjectName,
                                final String methodName, String graphPath, String httpMethod,
                                Bundle parameters) {
        graphRequest(gameObjectName, methodName, new String[]{graphPath},
                httpMethod, parameters, null);

    }

    /**
     * Builds one Request per path, all sharing the same parameters Bundle and HTTP method, and
     * sends them as one batch. Each request has its own callback, so Unity gets one message per
     * path, in whatever order they complete.
     */
    protected void graphRequest(final String gameObjectName,
                                final String methodName, final String[] graphPaths,
                                final String httpMethod, final Bundle parameters,
                                final String userDatas[]) {

        // The Runnable captures the arrays, so later changes to them by the caller can alter what
        // is sent.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            public void run() {
                List<Request> requests = new ArrayList<Request>();
                for (int i = 0; i < graphPaths.length; i++) {

                    final String graphPath = graphPaths[i];
                    // If the lengths differ, or userDatas is null, every reply gets an empty
                    // prefix and no index is read out of range.
                    final String userData = (userDatas != null && userDatas.length == graphPaths.length) ? userDatas[i]
                            : "";

                    Request graphRequest = new Request(Session
                            .getActiveSession(), graphPath, parameters,
                            HttpMethod.valueOf(httpMethod),
                            new Request.Callback() {

                                @Override
                                public void onCompleted(Response response) {

                                    callbackUnity(gameObjectName, methodName,
                                            userData, response);
                                }
                            });

                    requests.add(graphRequest);
                }
                Request.executeBatchAsync(requests);
            }
        });
    }

    private void callbackUnity(String gameObjectName, String methodName,
                               String data, Response response) {

        // A graph object wins over an error. Only when there is neither is "4::No Result" sent.
        GraphObject responseGraphObject = response.getGraphObject();
        FacebookRequestError error = response.getError();

        if (responseGraphObject != null) {
            UnityPlayer.UnitySendMessage(
                    gameObjectName,
                    methodName,
                    RequestResult.Success.getText((data + responseGraphObject
                            .getInnerJSONObject().toString())));

        } else if (error != null) {
            UnityPlayer.UnitySendMessage(gameObjectName, methodName,
                    RequestResult.Fail.getText(error.getErrorMessage()));
        } else {
            UnityPlayer.UnitySendMessage(gameObjectName, methodName,
                    RequestResult.Fail.getText("No Result"));
        }
    }

    /**
     * Keeps the Unity target and the permission request from one logIn or addPermissions call, so
     * the SDK can report each session state change back to that target.
     */
    private class SessionUpdateCallback implements Session.StatusCallback {

        private String[] permissions;
        private boolean openForRead;
        private Activity activity;
        private String gameObjectName;
        private String methodName;

        public SessionUpdateCallback(Activity activity, String gameObjectName,
                                     String methodName, String[] permissions, boolean openForRead) {
            super();
            this.permissions = permissions;
            this.openForRead = openForRead;
            this.activity = activity;
            this.gameObjectName = gameObjectName;
            this.methodName = methodName;
        }

        @Override
        public void call(Session session, SessionState state, Exception exception) {

            switch (state) {
                case OPENED:
                    // Permissions are only asked for when some are listed. Control then falls into
                    // the token case, so Unity gets the current token at once, and again when the
                    // update arrives as OPENED_TOKEN_UPDATED.
                    if (permissions.length > 0) {
                        // New permissions are required
                        addPermissions(activity, gameObjectName, methodName,
                                openForRead, permissions);
                    }
                    // Falls through to report the token
                case CREATED_TOKEN_LOADED:
                case OPENED_TOKEN_UPDATED:
                    UnityPlayer.UnitySendMessage(gameObjectName, methodName,
                            RequestResult.Success.getText(session
                                    .getAccessToken()));
                    break;
                case CLOSED_LOGIN_FAILED:
                    // With no break, control runs into the CLOSED case, which only breaks, so just
                    // one failure message is sent.
                    UnityPlayer.UnitySendMessage(gameObjectName, methodName,
                            RequestResult.Fail.getText(exception.getMessage()));

                case CLOSED:
                case CREATED:
                // CLOSED, CREATED and any other state send nothing to Unity.
                default:
                    break;

            }
        }
    }

    public void addPermissions(final Activity activity,
                               final String gameObjectName, final String methodName,
                               boolean openForRead, final String[] permissions) {
        // The new callback gets the same Unity target and permissions, so the token update after
        // the grant reaches the same method.
        SessionUpdateCallback tokenUpdateCallback = new SessionUpdateCallback(
                activity, gameObjectName, methodName, permissions, openForRead);
        Session.NewPermissionsRequest npr = new Session.NewPermissionsRequest(activity,
                Arrays.asList(permissions));
        npr.setCallback(tokenUpdateCallback);
        if (openForRead) {
            // A read request is made even when permissions is empty. A publish request needs at
            // least one permission, or it is only logged.
            Session.getActiveSession().requestNewReadPermissions(npr);
        } else {
            if (permissions.length > 0) {
                Session.getActiveSession().requestNewPublishPermissions(npr);
            } else {
                Log.d("BHVRLib",
                        "Asking publish permission can only be done with 'non-empty' permissions parameters");
            }
        }
    }

    public String getAccessToken() {
        // Returns null when there is no active session; a session without a token returns whatever
        // the SDK gives.
        return Session.getActiveSession() != null ? Session.getActiveSession().getAccessToken() : null;
    }
}
