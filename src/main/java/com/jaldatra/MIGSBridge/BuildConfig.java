package com.jaldatra.MIGSBridge;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
