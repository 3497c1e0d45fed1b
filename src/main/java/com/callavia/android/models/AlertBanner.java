package com.callavia.android.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The alert banner from the configuration: its live-video feed and the schedule read from it.
 */
public class AlertBanner {
    public String feed;
    public List<Schedule> scheduleList = new ArrayList<>();

    /**
     * One instance of the live-video schedule feed.
     */
    public static class Schedule {
        public String title;
        public String start;
        public String end;
        public String url;
    }
}
