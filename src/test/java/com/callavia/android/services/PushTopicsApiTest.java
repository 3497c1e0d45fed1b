/*
 * Checks device registration and topic subscription against the fake server, then how loading the
 * subscribed topics updates NotificationConfig and the per-topic unsubscribe times in Prefs.
 * "breaking", which NotificationConfig reports as subscribed, keeps time 0. "weather" gets a start
 * time on the first load and is unsubscribed once that time is a day old.
 */
package com.callavia.android.services;

import com.callavia.android.WebserviceTest;
import com.callavia.android.db.Prefs;
import com.callavia.android.global.NotificationConfig;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PushTopicsApiTest extends WebserviceTest {
    /**
     * "register" goes to device registration and ignores the topic; any other action is passed on
     * as the subscribe action. Every call must answer status 200.
     */
    private void call(String action, String token, String topic) {
        Answer answer = new Answer();
        if (action.equals("register"))
            APIService.registerADeviceToFirebase(token, answer);
        else
            APIService.subscribeUnSubscribeTopics(action, token, topic, answer);
        assertEquals(200, answer.await().status);
    }

    private void loadTopics(String token) {
        Answer answer = new Answer();
        APIService.getSubscribedTopics("topics", token, answer);
        answer.await();
    }

    @Test
    public void subscribesAndListsTopics() {
        call("register", "device-a", null);
        call("subscribe", "device-a", "breaking");
        call("subscribe", "device-a", "sports");
        call("unsubscribe", "device-a", "sports");
        assertEquals(new HashSet<>(Arrays.asList("breaking")), webservice.topicsOf("device-a"));

        loadTopics("device-a");
        assertTrue(NotificationConfig.INSTANCE.isSubscribed("breaking"));
        assertEquals(0L, Prefs.getUnsubscribeTopicTime("breaking"));
    }

    @Test
    public void dropsAnUnconfiguredTopicAfterADay() {
        Prefs.setFirebaseToken("device-b");
        call("register", "device-b", null);
        call("subscribe", "device-b", "weather");

        loadTopics("device-b");
        long started = Prefs.getUnsubscribeTopicTime("weather");
        assertTrue(started > 0);
        loadTopics("device-b");
        assertEquals(started, Prefs.getUnsubscribeTopicTime("weather"));
        assertTrue(webservice.topicsOf("device-b").contains("weather"));

        // Backdates the start by 86400000 ms, 24 hours, so the next load finds the topic a day
        // old, clears its time and unsubscribes it in the background, hence the polling.
        Prefs.saveUnsubscribeTopicTime("weather", System.currentTimeMillis() - 86400000L);
        loadTopics("device-b");
        assertEquals(0L, Prefs.getUnsubscribeTopicTime("weather"));
        waitFor(() -> webservice.topicsOf("device-b").isEmpty());
    }
}
