package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer, which ships only inside Unity: it holds the game's Activity
 * and logs each message that Unity would receive, under the tag "Unity".
 */
public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
