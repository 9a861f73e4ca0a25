// Stand-in for Quantcast measurement: keeps its settings and measures nothing; the real service is not rebuilt.
package com.quantcast.measurement.service;

import android.content.Context;

public class QuantcastClient {
    private static boolean usingSecureConnections;
    private static boolean logging;
    private static String apiKey;

    public static void setUsingSecureConnections(boolean secure) {
        usingSecureConnections = secure;
    }

    public static void startQuantcast(Context context, String apiKey, String userIdentifier, String[] labels) {
        QuantcastClient.apiKey = apiKey;
    }

    public static void enableLogging(boolean enabled) {
        logging = enabled;
    }
}
