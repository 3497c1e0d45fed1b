package com.callavia.android.models;

/**
 * The onboarding and subscribe pages' texts from the configuration; each part and field is
 * optional, and a missing one keeps the screen's own text.
 */
public class Navigation {
    public Subscription subscription;
    public LoginSubscribe login_subscribe;
    public NotificationPage notification;
    public ReaderExperience reader_experience;

    public static class Subscription {
        public String cover_image;
        public String subscribe_title;
        public String subscribe_subtitle;
    }

    public static class LoginSubscribe {
        public String login_description;
    }

    public static class NotificationPage {
        public String header_title;
        public String header_description;
    }

    public static class ReaderExperience {
        public String landing_1_title;
        public String landing_1_description;
        public String landing_2_title;
        public String landing_2_description;
    }
}
