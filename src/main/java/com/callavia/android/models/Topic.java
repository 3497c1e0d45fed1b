package com.callavia.android.models;

/**
 * A push notification topic, as configured and as the webservice lists a device's topics.
 */
public class Topic {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
