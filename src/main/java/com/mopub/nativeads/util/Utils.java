/*
 * Logging hooks whose two overloads ignore their arguments and do nothing.
 */
package com.mopub.nativeads.util;

public class Utils {
    public static void MoPubLog(String message) {
    }

    public static void MoPubLog(String message, Exception e) {
    }
}
