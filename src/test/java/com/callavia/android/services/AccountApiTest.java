package com.callavia.android.services;

import com.callavia.android.WebserviceTest;
import com.callavia.android.db.Prefs;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class AccountApiTest extends WebserviceTest {
    @Test
    public void authenticatesAKnownUser() throws Exception {
        Answer answer = new Answer();
        APIService.authenticateUser("reader@example.com", "reader-pass", answer);
        answer.await();
        if (answer.error != null) answer.error.printStackTrace();
        assertEquals(200, answer.status);
        assertEquals("Plain Reader", answer.json.getString("screen_name"));
        assertNotNull(answer.json.getJSONObject("authtoken").getString("value"));
    }
}
