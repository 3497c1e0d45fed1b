package com.callavia.android;

import android.content.SharedPreferences;
import android.os.Looper;

import com.callavia.android.db.Prefs;
import com.callavia.android.services.APIService;
import com.callavia.stubs.webservice.WebserviceStandIn;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

import cz.msebera.android.httpclient.Header;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that reach the webservice: the stand-in runs on loopback and the app's
 * base-host setting points at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WebserviceTest {
    protected static WebserviceStandIn webservice;

    @Before
    public void pointAtStandIn() {
        ShadowLog.stream = System.out;
        // The actual port is read back through port() rather than assumed, so every use goes
        // through the property set below.
        if (webservice == null)
            webservice = WebserviceStandIn.start(0);
        System.setProperty("callavia.site.host", "127.0.0.1:" + webservice.port());
    }

    /** Logs in as a screen does: the user and the token go into Prefs. */
    public static void login(String email, String password) throws Exception {
        Answer answer = new Answer();
        APIService.authenticateUser(email, password, answer);
        // A failed login leaves json null or without these keys, so the next lines throw and fail
        // the test rather than saving a half-filled user.
        JSONObject user = answer.await().json;
        Prefs.saveUser(email, user.getString("id"), user.getString("screen_name"));
        JSONObject token = user.getJSONObject("authtoken");
        // The token's value and expiry come from the nested authtoken object, for example
        // {"value": ..., "expires": ...}.
        Prefs.setAuthToken(token.getString("value"), token.getLong("expires"));
    }

    /** The app's own SharedPreferences, where Prefs keeps its values. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0);
    }

    /** Runs the main looper, where the client's answers arrive, until done or 15 seconds pass. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked before the deadline, so one that already holds returns at once
        // without running the looper.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // idle runs only what is queued now; the short sleep gives the client's worker threads
            // time to post their answers, so a reply taking 40 ms is picked up after roughly eight
            // rounds.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Records the one answer a request gets. */
    public static class Answer extends JsonHttpResponseHandler {
        public boolean done;
        public int status;
        public JSONObject json;
        public JSONArray array;
        public String text;
        public Throwable error;

        public Answer() {
        }

        public Answer(boolean rfc5179) {
            // The flag is passed through unchanged to the library handler.
            super(rfc5179);
        }

        public Answer await() {
            // Returns this so a call reads as answer.await().json.
            waitFor(() -> done);
            return this;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            // Each callback fills only the field for its body type and leaves the rest null; error
            // stays null on success.
            status = statusCode; json = response; done = true;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            status = statusCode; array = response; done = true;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            status = statusCode; text = response; done = true;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
            // On failure the status and any body are kept alongside the error, so a test can check
            // the webservice's error reply.
            status = statusCode; json = response; error = throwable; done = true;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray response) {
            status = statusCode; array = response; error = throwable; done = true;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            status = statusCode; text = response; error = throwable; done = true;
        }
    }
}
