package com.callavia.android.models;

/**
 * A push notification topic, as configured and as the webservice lists a device's topics.
 */
public class Topic {
    private String id;
    private String name;
    /** Who may have the topic: "subscriber", or anyone when absent. */
    private String segment;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Whether only subscribers may have the topic. */
    public boolean isForSubscribers() {
        return "subscriber".equals(segment);
    }
}
