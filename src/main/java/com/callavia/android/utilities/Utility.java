package com.callavia.android.utilities;

/**
 * Helpers shared by the screens and the webservice client.
 */
public class Utility {
    /**
     * The webservice's host with a trailing slash and no scheme. The system property
     * callavia.site.host, when set, takes the place of the configured host (runs and tests point it
     * at the webservice stand-in).
     */
    public static String getBaseUrlWithoutPrefix() {
        return System.getProperty("callavia.site.host", Configuration.getSiteHost()) + "/";
    }
}
