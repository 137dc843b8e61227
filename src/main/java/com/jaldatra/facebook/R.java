package com.jaldatra.facebook;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static int icon = 2130837504;
    }
}
