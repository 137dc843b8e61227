/*
 * Holds mutable static switches for logging and build target, the billing public key string, and
 * an enum of share targets.
 */
package com.evtetec.migs.purchasing;

public class Constants {

    public static boolean LOGGING = true;
    public static boolean GOOGLE_BUILD = true;

    public static String GOOGLE_IAP_PUBLIC_KEY = "YOUR_GOOGLE_IAP_PUBLIC_KEY";

    public enum shareTarget {
        FACEBOOK,
        FACEBOOK_LOGIN_ONLY,
        TWITTER };

}
