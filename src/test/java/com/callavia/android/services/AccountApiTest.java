/*
 * Calls the account endpoints of APIService against the webservice and checks both the answers and
 * what the calls leave in Prefs. Each request hands its result to an Answer, whose await gives
 * back the status, the parsed json or the text. The login is shared through Prefs, so the first
 * test must keep its order: create, log in, rename, verify, change password, log out.
 */
package com.callavia.android.services;

import com.callavia.android.WebserviceTest;
import com.callavia.android.db.Prefs;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AccountApiTest extends WebserviceTest {
    @Test
    public void createsAnAccountAndManagesIt() throws Exception {
        Answer created = new Answer();
        APIService.createUser("new.reader@example.com", "first-pass", created);
        assertEquals(200, created.await().status);
        login("new.reader@example.com", "first-pass");

        Answer renamed = new Answer();
        APIService.changeScreenName("Night Owl", renamed);
        assertEquals("Night Owl", renamed.await().json.getString("screen_name"));
        Answer checked = new Answer();
        APIService.verifyUser(checked);
        // verifyUser copies the server's screen name into preferences, and that stored value is
        // read back here.
        checked.await();
        assertEquals("Night Owl", prefs().getString("screen_name", ""));
        Answer user = new Answer();
        APIService.getUser(user);
        assertEquals("new.reader@example.com", user.await().json.getString("email"));
        Answer publicInfo = new Answer();
        APIService.getUPublicUserInfo("new.reader@example.com", publicInfo);
        // Public user info leaves out the email.
        assertFalse(publicInfo.await().json.has("email"));

        Answer changed = new Answer();
        APIService.changePassword("second-pass", changed);
        assertEquals(200, changed.await().status);
        Answer oldPassword = new Answer();
        APIService.authenticateUser("new.reader@example.com", "first-pass", oldPassword);
        // After the change, the old password is refused with a 401 that carries a message.
        assertEquals(401, oldPassword.await().status);
        assertTrue(oldPassword.json.has("message"));

        APIService.logout();
        // The effect of logout is awaited by polling; each round makes a new getUser request until
        // one is refused.
        waitFor(() -> {
            Answer after = new Answer();
            APIService.getUser(after);
            return after.await().status == 401;
        });
    }

    @Test
    public void logsInWithTheEmailedKeyOnce() throws Exception {
        Answer sent = new Answer(false);
        APIService.sendLoginEmail("reader@example.com", sent);
        // The login-link endpoint answers plain text, read here through text: true for a known
        // address.
        assertEquals("true", sent.await().text);
        String key = webservice.instantLoginKey("reader@example.com");
        Answer first = new Answer();
        APIService.authenticateByCode(key, first);
        assertEquals("Plain Reader", first.await().json.getString("screen_name"));
        Answer again = new Answer();
        // An emailed key works only once; reusing it is refused.
        APIService.authenticateByCode(key, again);
        assertEquals(401, again.await().status);

        Answer unknown = new Answer(false);
        APIService.sendLoginEmail("nobody@example.com", unknown);
        assertEquals("false", unknown.await().text);
    }

    @Test
    public void verifyUserLogsOutWhenTheTokenIsRefused() throws Exception {
        login("reader@example.com", "reader-pass");
        // The token is unknown to the server but still valid for an hour locally; the 401 from the
        // check clears both the login and the user name.
        Prefs.setAuthToken("refused-token", System.currentTimeMillis() / 1000 + 3600);
        Answer checked = new Answer();
        APIService.verifyUser(checked);
        assertEquals(401, checked.await().status);
        assertFalse(Prefs.isLoggedIn());
        assertEquals("", Prefs.getUserName());
    }

    @Test
    public void verifyUserKeepsTheLoginWhenTheCheckCannotBeMade() throws Exception {
        login("reader@example.com", "reader-pass");
        // A 503 from the check is not a refusal, so the stored login is kept.
        webservice.setFailing("/tncms/webservice/v1/user/check", true);
        try {
            Answer checked = new Answer();
            APIService.verifyUser(checked);
            assertEquals(503, checked.await().status);
        } finally {
            webservice.setFailing("/tncms/webservice/v1/user/check", false);
        }
        assertTrue(Prefs.isLoggedIn());
    }
}
