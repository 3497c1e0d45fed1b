package com.callavia.android.utilities;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the signed-in reader may read, from the entitlements the webservice lists for the user.
 */
public class AccessControl {
    private static JSONArray entitlements = new JSONArray();

    /**
     * Keeps the entitlements of an access/user answer; null forgets them.
     */
    public static void setUserAccess(JSONObject response) {
        JSONArray list = response == null ? null : response.optJSONArray("entitlements");
        entitlements = list == null ? new JSONArray() : list;
    }

    public static boolean isSubscriber() {
        return entitlements.length() > 0;
    }
}
