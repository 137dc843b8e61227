package com.jaldatra.facebook;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
