/*
 * Bundles what an init call needs, namely an Activity and Context, five strings and an int flag,
 * into one object with public mutable fields.
 */
package com.evtetec.matchstacker;

import android.app.Activity;
import android.content.Context;

public class ABTestingUnityInitPacket {
    public Activity activity;
    public Context context;

    public String uid;
    public String username;
    public String password;
    public String unityObjectName;
    public String metName;

    public int useIntegration;

    /**
     * Stores each argument unchanged, with no checks, so null strings or contexts are kept as
     * given.
     */
    public ABTestingUnityInitPacket(
            Activity activity,
            Context context,
            String uid,
            String username,
            String password,
            String unityObjectName,
            String metName,
            int useIntegration) {
        this.activity = activity;
        this.context = context;
        this.uid = uid;
        this.username = username;
        this.password = password;
        this.unityObjectName = unityObjectName;
        this.metName = metName;
        this.useIntegration = useIntegration;
    }
}
