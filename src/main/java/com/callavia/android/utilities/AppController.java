/*
 * Holds the running Application in a static field set in onCreate, so getInstance returns null
 * before that. The session id is fixed when the class loads and lasts for the whole process.
 */
package com.callavia.android.utilities;

import android.app.Application;

import java.util.UUID;

import dagger.hilt.android.HiltAndroidApp;

/**
 * The application. A session id is made once per process start.
 */
@HiltAndroidApp(Application.class)
public class AppController extends Hilt_AppController {
    private static final String sessionId = UUID.randomUUID().toString();
    private static AppController instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AppController getInstance() {
        return instance;
    }

    public static String getSessionId() {
        return sessionId;
    }
}
