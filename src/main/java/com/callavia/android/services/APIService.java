/*
 * Collects the app's calls to its remote web service as static methods. Most build a URL from
 * Utility's base URL with credentials in its user-info part, add query or form parameters, and
 * send the request through a fresh AsyncHttpClient from getClient. Many pass the caller's
 * JsonHttpResponseHandler straight through. Others wrap it to log, report failures to Firebase
 * Crashlytics, or update local state in Prefs, DbUtil, AccessControl, NotificationConfig or the
 * configured AlertBanner before the caller hears the result. Bookmark sync is the one multi-stage
 * flow: updateBookmarks pushes unsynced bookmarks, loadBookmarks fetches the server's list ids,
 * and loadBookmarksLists fetches each list, with the static itemsLoading counter marking when a
 * stage is done.
 */
package com.callavia.android.services;

import android.text.format.DateUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.callavia.android.db.Prefs;
import com.callavia.android.db.model.Bookmark;
import com.callavia.android.global.NotificationConfig;
import com.callavia.android.models.AlertBanner;
import com.callavia.android.models.Article;
import com.callavia.android.models.Topic;
import com.callavia.android.utilities.AccessControl;
import com.callavia.android.utilities.AnalyticsCollector;
import com.callavia.android.utilities.Configuration;
import com.callavia.android.utilities.DbUtil;
import com.callavia.android.utilities.Utility;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and nothing is returned; results reach callers only through the handlers
 * they pass in, after the request completes.
 */
public class APIService {
    /**
     * Counts requests still outstanding in the bookmark flow. updateBookmarks sets it to the
     * number of unsynced adds and loadBookmarks resets it to the number of server lists; in each
     * stage, the callback that brings it to zero starts the next step.
     */
    private static int itemsLoading;
    private static boolean firstWeatherLoaded;

    /**
     * Builds a new client for each request, so headers and settings are never shared between
     * calls; every request carries the same API version header and user agent.
     */
    private static AsyncHttpClient getClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("X-Callavia-Now-API-Version", "3.0");
        // The user agent is formatted from two fixed strings, so it is identical on every request.
        client.setUserAgent(String.format("BLOXNX/%s (%s); Android)", "9.11.0", "com.example.reader"));
        return client;
    }

    /**
     * Fetches one editorial asset by id, with app_content=true; the id is concatenated into the
     * query string as given, and the handler receives the reply unchanged.
     */
    public static void getArticle(String articleID, JsonHttpResponseHandler responseHandler){
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/get?id=" + articleID + "&app_content=true";
        // log the URL without the credentials part
        Log.i("URL-->", url.substring(url.indexOf('@') + 1));

        getClient().get(url, null, responseHandler);
    }

    /**
     * Asks the search endpoint for up to 9 recommended items of type article, video, audio or
     * collection, narrowed to the article's section tags when it has any.
     */
    public static void getRelatedContent(Article article, JsonHttpResponseHandler responseHandler){

        StringBuilder stringBuilder = new StringBuilder();

        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search";

        RequestParams params = new RequestParams();
        params.put("l", "9");
        params.put("recommend", "true");
        params.put("t", "article,video,audio,collection");
        // Tags containing a space are skipped and the rest are joined with commas; for tags news,
        // local news and sports, c[] becomes news,sports.
        if (!article.getSectionTags().isEmpty()) {
            for(String st : article.getSectionTags())
                if(!st.contains(" "))
                    stringBuilder.append(st).append(",");
            String result = stringBuilder.toString();
            // Every kept tag is followed by a comma, so the final one is trimmed. The endsWith
            // check covers the case where all tags were skipped and nothing was appended.
            if(result.endsWith(","))
                result = result.substring(0, result.length() - 1);
            params.put("c[]", result);
        }

        getClient().get(url, params, responseHandler);
    }

    /**
     * Adds a 25-item limit and the nsa value to the caller's params, replacing any l the caller
     * had set. The object is changed in place, so a caller that reuses it sends these values
     * again.
     */
    public static void search(RequestParams params, JsonHttpResponseHandler responseHandler) {
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search";

        params.put("l", "25");
        params.put("nsa", "eedition");
        getClient().get(url, params, responseHandler);
    }

    /**
     * Fetches version data for the configured profile id. The wrapper logs the body and reports
     * failures to Crashlytics, then forwards both outcomes to responseHandler unchanged.
     */
    public static void getAppManVersions(JsonHttpResponseHandler responseHandler) {
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/app/profile_versions/?id=" + "YOUR_PROFILE_ID";
        getClient().get(url, null,  new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                Log.d("response",response.toString());
                responseHandler.onSuccess(statusCode, headers,response);
            }
            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e("error", "profile");
                // The throwable is recorded before the caller's handler runs, so the failure is
                // logged even if the caller's code throws.
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }
    public static void registerADeviceToFirebase(String token, JsonHttpResponseHandler responseHandler){
        // Registers the push token under the configured profile; the token is concatenated into
        // the query string as given.
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/app/notification?action=register&token="+ token +"&profile=" + "YOUR_PROFILE_ID";

        getClient().get(url, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }
            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }
    
    public static void subscribeUnSubscribeTopics(String action, String token,String suid,JsonHttpResponseHandler responseHandler) {
        // The action string is passed through unchanged; getSubscribedTopics calls this with
        // unsubscribe. suid is sent as the topic id.
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/app/notification?action=" + action +"&token=" + token + "&profile=" + "YOUR_PROFILE_ID" + "&topic="+suid;

        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                Log.d("response",response.toString());
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }
    /**
     * Fetches this device's server-side topic subscriptions and unsubscribes topics missing from
     * the configured topic list once they have been seen for a day. responseHandler hears of
     * success only after every topic has been processed, and of a response without topics as a
     * failure.
     */
    public static void getSubscribedTopics(String action, String token,JsonHttpResponseHandler responseHandler) {
        // Appending the current time as timestamp makes every request URL distinct, so no two
        // calls share a URL.
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/app/notification?action=" + action +"&token=" + token + "&profile=" + "YOUR_PROFILE_ID" + "&timestamp="+ System.currentTimeMillis();

        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                Log.d("topicsSubscribed",response.toString());
                try {
                    JSONArray jsonArray = (JSONArray) response.get("topics");
                    // Gson maps each element of the topics array onto Topic; the configured list
                    // from NotificationConfig is what each server topic is checked against.
                    List<Topic> topicsSubscribed = new Gson().fromJson(jsonArray.toString(), new TypeToken<List<Topic>>(){}.getType());
                    List<Topic> topics = NotificationConfig.INSTANCE.getNotificationTopics();

                    for(Topic topicSubscribed:topicsSubscribed){
                        // Every server topic is recorded as subscribed, whether or not it is
                        // configured, and even when it is about to be unsubscribed below.
                        NotificationConfig.INSTANCE.addSubscribedTopic(topicSubscribed);
                        boolean isAlreadyAutoSubscribed = false;
                        for(Topic tc: topics){
                            // Ids are compared ignoring case. A match clears any pending start
                            // time, so a topic that comes back into the configuration is not
                            // unsubscribed later because of a stale timer.
                            if(topicSubscribed.getId().equalsIgnoreCase(tc.getId())){
                                isAlreadyAutoSubscribed = true;
                                Prefs.saveUnsubscribeTopicTime(topicSubscribed.getId(), 0L);
                                break;
                            }
                        }
                        if(!isAlreadyAutoSubscribed){
                            // A stored time of 0 means no timer is running. The first sighting
                            // starts it, and a later call unsubscribes once a day has passed.
                            long startingTime = Prefs.getUnsubscribeTopicTime(topicSubscribed.getId());
                            if(startingTime > 0L){
                                // unsubscribe once a day has passed since the topic was first seen
                                if((System.currentTimeMillis() - startingTime) >= DateUtils.DAY_IN_MILLIS){
                                    Prefs.saveUnsubscribeTopicTime(topicSubscribed.getId(), 0L);
                                    // The unsubscribe uses a plain handler, so its outcome is
                                    // neither checked nor retried here. The stored time is already
                                    // 0, so if the server still lists the topic, the next call
                                    // starts a fresh one-day timer.
                                    APIService.subscribeUnSubscribeTopics("unsubscribe", Prefs.getFirebaseToken(), topicSubscribed.getId(), new JsonHttpResponseHandler());
                                }
                            } else{
                                Prefs.saveUnsubscribeTopicTime(topicSubscribed.getId(), System.currentTimeMillis());
                            }
                        }
                    }
                    // Success is reported once the loop ends, while unsubscribe requests started
                    // inside it may still be in flight.
                    responseHandler.onSuccess(statusCode, headers, response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    responseHandler.onFailure(statusCode, headers, e, response);
                }
            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Posts the credentials as the form fields user and password; nothing is stored here, so
     * saving any token from the reply is up to the handler.
     */
    public static void  authenticateUser(String email, String password, JsonHttpResponseHandler handler){
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/authenticate";

        RequestParams params = new RequestParams();
        params.put("user", email);
        params.put("password", password);

        getClient().post(url, params, handler);
    }

    public static void verifyUser(JsonHttpResponseHandler inhandler){
        // When logged out this returns at once and inhandler is never called; inhandler may also
        // be null.
        if(!Prefs.isLoggedIn())
            return;

        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/check";

        RequestParams params = new RequestParams();
        params.put("authtoken", Prefs.getAuthToken());

        getClient().get(url, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                Log.d("check", response.toString());

                try {
                    // A reply without screen_name throws here. The catch treats that as an invalid
                    // token, logs the user out with AUTH_TOKEN_INVALID and reports failure.
                    String name = response.getString("screen_name");
                    Prefs.setScreenName(name);
                    // Runs only after the new screen name has been stored.
                    AnalyticsCollector.segmentIdentify();
                    if (inhandler != null)
                        inhandler.onSuccess(statusCode, headers, response);
                }catch(Exception e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    Prefs.logout(Prefs.LogoutReason.AUTH_TOKEN_INVALID);
                    if (inhandler != null)
                        inhandler.onFailure(statusCode, headers, e, response);
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
                // Only a refused token (401 or 403) logs the user out with AUTH_TOKEN_INVALID before
                // the caller hears of it; no connection or a server error keeps the login.
                if (statusCode == 401 || statusCode == 403)
                    Prefs.logout(Prefs.LogoutReason.AUTH_TOKEN_INVALID);
                if (inhandler != null)
                    inhandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    public static void logout(){
        // Asks the service to end the session for the stored token. No handler is taken and local
        // login state is not touched here.
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/logout";

        RequestParams params = new RequestParams();
        params.put("authtoken", Prefs.getAuthToken());

        // Both the String and JSONObject callbacks are overridden, so the outcome is logged
        // whichever form the library hands the body over in.
        getClient().get(url, params, new JsonHttpResponseHandler(false) {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString) {
                Log.d("logout", responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                 FirebaseCrashlytics.getInstance().recordException(throwable);
                 throwable.printStackTrace();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
            }
        });
    }

    public static void  authenticateByCode(String key, JsonHttpResponseHandler handler){
        // Uses the same endpoint as authenticateUser but sends a single key field instead of user
        // and password.
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/authenticate";

        RequestParams params = new RequestParams();
        params.put("key", key);

        getClient().post(url, params, handler);
    }

    public static void getUser(JsonHttpResponseHandler handler) {
        // Posts the stored auth token. getUser, changeScreenName and changePassword each read
        // Prefs.getAuthToken at call time, so they act for whoever is logged in when called.
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/get";

        RequestParams params = new RequestParams();
        params.put("authtoken" , Prefs.getAuthToken());

        getClient().post(url, params, handler);
    }

    public static void changeScreenName(String name, JsonHttpResponseHandler handler){
        // Prefs.setScreenName is not updated here; in this class only verifyUser stores a screen
        // name.
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/change_screen_name";

        RequestParams params = new RequestParams();
        params.put("authtoken" , Prefs.getAuthToken());
        params.put("screen_name", name);

        getClient().post(url, params, handler);
    }

    public static void changePassword(String password, JsonHttpResponseHandler handler){
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/change_password";

        RequestParams params = new RequestParams();
        params.put("authtoken" , Prefs.getAuthToken());
        params.put("password", password);

        getClient().post(url, params, handler);
    }

    public static void  createUser(String email, String password, JsonHttpResponseHandler handler){
        // Posts email, password and return_auth=true. Nothing from the reply is saved here, so the
        // handler must store any auth data it needs.
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/create";

        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", password);
        params.put("return_auth", "true");

        getClient().post(url, params, handler);
    }

    public static void  sendLoginEmail(String email, JsonHttpResponseHandler handler){
        // Unlike the other user calls this is a GET, so the email is sent in the query string.
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/send_instant_login_email";

        RequestParams params = new RequestParams();
        params.put("user", email);

        getClient().get(url, params, handler);
    }

    public static void  validatePurchase(String product_sku, String payload, JsonHttpResponseHandler handler){
        // Sends the purchase payload and product id for verification on the google platform, along
        // with the profile id and the user name and auth token read from Prefs at call time.
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/app/purchase";

        RequestParams params = new RequestParams();
        params.put("action", "verify");
        params.put("profile_id", "YOUR_PROFILE_ID");
        params.put("platform", "google");
        params.put("payload", payload);
        params.put("product_id", product_sku);
        params.put("user_email", Prefs.getUserName());
        params.put("authtoken", Prefs.getAuthToken());

        getClient().post(url, params, handler);
    }

    public static void getRules(JsonHttpResponseHandler handler){
        // Fetches access rules with type=app; no auth token is sent.
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/access/rules";

        RequestParams params = new RequestParams();
        params.put("type", "app");

        getClient().get(url, params, handler);
    }

    public static void getUserEntitlements(JsonHttpResponseHandler handler) {
        // Posts the stored auth token and applies the returned access data before anyone else sees
        // the reply.
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/access/user";

        RequestParams params = new RequestParams();
        params.put("authtoken" , Prefs.getAuthToken());

        getClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                // AccessControl is updated before the analytics call and the caller's onSuccess,
                // so the caller runs after the new access state is set. A failure leaves access as
                // it was.
                AccessControl.setUserAccess(response);
                AnalyticsCollector.sendChartBeatUserStatus();
                handler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                handler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    public static void getForYouItem( String category, int offset, int length, JsonHttpResponseHandler responseHandler) {

        // The literal category recommended, in any case, is replaced by the saved For You sections
        // joined with commas, and recommend=true is added; for sections news and sports, c[]
        // becomes news,sports.
        boolean isRecommended = category.equalsIgnoreCase("recommended");
        if(isRecommended) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String sec : Prefs.getForYouSections()) {
                stringBuilder.append(sec).append(",");
            }
            String result = stringBuilder.toString();
            // Each section is followed by a comma, so the trailing one is trimmed; with no saved
            // sections nothing is appended and nothing is trimmed.
            if(result.endsWith(","))
                result = result.substring(0, result.length() - 1);
            category = result;
        }

        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search/";

        RequestParams params = new RequestParams();
        params.put("c[]", category);
        // l and o page through results: length 10 with offset 20 asks for items 21 to 30.
        params.put("l", length);
        params.put("o", offset);
        if(isRecommended) {
            params.put("recommend", "true");
        }
        params.put("t", "article,video,collection");
        getClient().get(url, params, responseHandler);
    }

    //eEdition
    public static void getListPublications(JsonHttpResponseHandler responseHandler) {
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/list_publications/?app=true";
        // Only the JSONArray success callback and the JSONObject failure callback are forwarded to
        // responseHandler.
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
                Log.d("response",response.toString());
                responseHandler.onSuccess(statusCode, headers, response);
            }
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }
    public static void getListEditions(String pubId, JsonHttpResponseHandler responseHandler) {
        // Ampersands and spaces are removed from the id before it is placed in the URL, so a b&c
        // becomes abc.
        String publicationId = pubId.replace("&","").replace(" ","");
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/list_editions/?pub_id=" + publicationId;
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
                Log.d("response",response.toString());
                responseHandler.onSuccess(statusCode, headers, response);
            }
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONArray errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    //video

    public static void setVideoMarker(String id, long seconds, JsonHttpResponseHandler handler) {
        // Saves a playback position, in seconds, for asset id on behalf of the logged-in user; the
        // handler receives the reply unchanged.
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/video/set_marker/";

        RequestParams params = new RequestParams();
        params.put("authtoken", Prefs.getAuthToken());
        params.put("asset_id", id);
        params.put("seconds", seconds);

        getClient().post(url, params, handler);
    }

    private static void getRecentMarkers() {
        // Returns at once when logged out. Otherwise it stores the whole reply as a string through
        // Prefs.setContinueWatchingConfig; a failure leaves the stored value unchanged.
        if (!Prefs.isLoggedIn())
            return;

        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/video/get_recent_markers";

        RequestParams params = new RequestParams();
        params.put("authtoken", Prefs.getAuthToken());

        getClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.d("continue_watching", response.toString());
                Prefs.setContinueWatchingConfig(response.toString());
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
            }
        });
    }

    public static void loadLiveVideoSchedule(JsonHttpResponseHandler handler) {
        // Loads the schedule feed named by the configured alert banner and stores the parsed
        // entries on that banner. With no banner, or a null or empty feed, nothing is requested
        // and handler is never called. Otherwise only handler.onFinish is called, never its
        // success or failure methods.
        final AlertBanner alertBanner = Configuration.getAlertBanner();
        if (alertBanner != null && alertBanner.feed != null && !alertBanner.feed.isEmpty()) {
            getClient().get(alertBanner.feed, new JsonHttpResponseHandler() {
                @Override
                protected Object parseResponse(byte[] responseBody) {
                    try {
                        String xmlString = new String(responseBody);
                        fr.arnaudguyon.xmltojsonlib.XmlToJson xmlToJson = new fr.arnaudguyon.xmltojsonlib.XmlToJson.Builder(xmlString).build();
                        String json_string = xmlToJson.toJson().toString();

                        Log.d("videoSchedule", json_string);

                        Gson g = new Gson();
                        // A missing channel or schedule level throws. A single instance element
                        // becomes an object rather than an array, so the cast fails. In both cases
                        // the catch leaves scheduleList as it was.
                        JsonArray scheduleJson = g.fromJson(json_string, JsonObject.class)
                                .getAsJsonObject("channel")
                                .getAsJsonObject("schedule")
                                .getAsJsonArray("instance");

                        Type listType = new TypeToken<ArrayList<AlertBanner.Schedule>>(){}.getType();
                        List<AlertBanner.Schedule> scheduleList = new Gson().fromJson(scheduleJson, listType);

                        // The banner object from Configuration is changed in place; no copy is
                        // made here.
                        alertBanner.scheduleList = scheduleList;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // onFinish runs whether or not parsing succeeded, so the caller learns only
                    // that the load ended.
                    if (handler != null)
                        handler.onFinish();

                    return "";
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                    throwable.printStackTrace();
                    if (handler != null)
                        handler.onFinish();
                }
            });
        }
    }

    //pages
    public static void getPageList(String pubId, JsonHttpResponseHandler responseHandler) {
        // The pubId argument is sent as edition_id.
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/list_pages/?edition_id=" + pubId;
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }
    public static void getPageData(String pageId, JsonHttpResponseHandler responseHandler) {
        // Fetches one page by id; the wrapper reports failures to Crashlytics and forwards both
        // outcomes unchanged.
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/get_page/?page_id=" + pageId;
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    public static void getPDFData(String uuid, JsonHttpResponseHandler responseHandler) {
        // Unlike the other endpoints, this path lies outside webservice/v1; the uuid is
        // concatenated into the query as given.
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/eedition/mergepdf/?uuid=" + uuid ;
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    //user

    public static void addBookmark(Bookmark bookmark, JsonHttpResponseHandler inhandler) {
        // When logged out, neither the request nor inhandler runs.
        if (!Prefs.isLoggedIn())
            return;

        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/add_asset/";

        RequestParams params = new RequestParams();
        params.put("authtoken", Prefs.getAuthToken());
        // The list name is html for html bookmarks and the content type plus s otherwise, so a
        // video bookmark goes to videos; removeBookmark uses the same rule.
        String listName = bookmark.contentType.equals("html") ? "html" : bookmark.contentType + "s";
        params.put("list", listName);
        params.put("app", "editorial");
        params.put("asset", bookmark.id);

        getClient().post(url, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                // The local row is marked synced before inhandler runs. A failure leaves it
                // unsynced, so the next updateBookmarks pushes it again.
                DbUtil.setBookmarkSynced(bookmark);
                Log.d("Bookmark Saved", bookmark.id);
                if (inhandler != null)
                    inhandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
                if (inhandler != null)
                    inhandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    public static void removeBookmark(Bookmark bookmark) {
        // Removes the bookmark from its server list. The local database is not touched here, and
        // the result is only logged, so a failed removal is not retried by this class.
        if (!Prefs.isLoggedIn())
            return;

        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/remove_asset/";

        RequestParams params = new RequestParams();
        params.put("authtoken", Prefs.getAuthToken());
        String listName = bookmark.contentType.equals("html") ? "html" : bookmark.contentType + "s";
        params.put("list", listName);
        params.put("app", "editorial");
        params.put("asset", bookmark.id);

        getClient().post(url, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                Log.d("Bookmark Removed", bookmark.id);
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Pushes every locally unsynced bookmark to the server, then replaces the local list with the
     * server's lists, keeping those that could not be pushed. Does nothing, and calls no handler,
     * when logged out.
     */
    public static void updateBookmarks(final JsonHttpResponseHandler handler) {
        if (!Prefs.isLoggedIn())
            return;

        // DbUtil supplies the bookmarks not yet marked synced; when there are none, the reload
        // starts at once.
        List<Bookmark> bookmarks = DbUtil.getUnsyncedBookmarks();
        if (bookmarks.isEmpty()) {
            loadBookmarks(handler);
        }
        else {
            // Success and failure both decrement the counter, so whichever add finishes last
            // starts loadBookmarks, and only once. With three unsynced bookmarks it goes 3, 2, 1,
            // 0, and only the reply that reaches 0 reloads.
            itemsLoading = bookmarks.size();
            for (Bookmark bookmark : bookmarks) {
                addBookmark(bookmark, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                        itemsLoading--;
                        if (itemsLoading == 0) {
                            loadBookmarks(handler);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        FirebaseCrashlytics.getInstance().recordException(throwable);
                        itemsLoading--;
                        if (itemsLoading == 0) {
                            loadBookmarks(handler);
                        }
                    }
                });
            }
        }
    }

    private static void loadBookmarks(final JsonHttpResponseHandler inhandler) {
        // Fetches the ids of the user's server lists and then each list's assets, and merges them
        // into the local database once every list has reported; inhandler may be null.
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/get_lists";

        RequestParams params = new RequestParams();
        params.put("authtoken", Prefs.getAuthToken());

        getClient().post(url, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                Log.d("bookmark_lists", response.toString());

                try {
                    JSONArray array = response.getJSONArray("results");
                    // itemsLoading is reset to the number of lists and counted down by each list's
                    // reply. An empty results array starts no list fetch, so inhandler is not
                    // called.
                    itemsLoading = array.length();
                    final List<Bookmark> newBookmarks = new ArrayList<>();

                    for (int i = 0; i < itemsLoading; ++i) {
                        loadBookmarksLists(array.getString(i), new BookmarkReceiver() {
                            @Override
                            public void onReceived(List<Bookmark> bookmarks) {
                                itemsLoading--;
                                newBookmarks.addAll(bookmarks);
                                if (itemsLoading == 0) {
                                    // Server bookmarks whose id is new locally are inserted and
                                    // the rest are updated, all before reconciliation reads the
                                    // local list.
                                    for (Bookmark bookmark : newBookmarks) {
                                            if (!DbUtil.isBookmarked(bookmark.id))
                                                DbUtil.saveBookmark(bookmark, false);
                                            else
                                                DbUtil.updateBookmark(bookmark);
                                    }

                                    // The local list is read only after the insert and update pass
                                    // above.
                                    final List<Bookmark> currentBookmarks = DbUtil.getBookmarks();
                                    // Synced local bookmarks absent from the server set, as
                                    // judged by Bookmark equality, are deleted. Unsynced ones are
                                    // marked synced only when the server has them; the others (an
                                    // add that failed) stay for the next update to push.
                                    for (Bookmark bookmark : currentBookmarks) {
                                        if (!bookmark.synced && newBookmarks.contains(bookmark))
                                            DbUtil.setBookmarkSynced(bookmark);

                                        if (bookmark.synced && !newBookmarks.contains(bookmark)) {
                                            DbUtil.deleteBookmark(bookmark, false);
                                        }
                                    }
                                    if (inhandler != null)
                                        inhandler.onSuccess(statusCode, headers, response);
                                }
                            }
                        });
                    }
                }
                catch (Exception e) {
                    // A missing or malformed results key is reported to inhandler as a failure.
                    e.printStackTrace();
                    if (inhandler != null)
                        inhandler.onFailure(statusCode, headers, e, response);
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                if (inhandler != null)
                    inhandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    private static void loadBookmarksLists(String listId, final BookmarkReceiver receiver) {
        // Fetches the assets of one server list and hands them to receiver as Bookmarks marked
        // synced. When logged out it returns without calling receiver.
        if (!Prefs.isLoggedIn())
            return;

        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/get_assets";

        RequestParams params = new RequestParams();
        params.put("authtoken", Prefs.getAuthToken());
        params.put("list", listId);

        getClient().post(url, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                Log.d("bookmark_assets", response.toString());
                try {
                    JSONArray array = response.getJSONArray("results");
                    List<Bookmark> bookmarks = new ArrayList<>();
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject o = array.getJSONObject(i);
                        Bookmark bookmark = new Bookmark();
                        // id, title, start_time and type are required; if one is missing,
                        // getString throws and the catch reports the whole list as empty.
                        bookmark.id = o.getString("id");
                        bookmark.title = o.getString("title");
                        bookmark.date = o.getString("start_time");
                        bookmark.contentType = o.getString("type");
                        bookmark.synced = true;
                        // preview_url and media.url are optional and checked with isNull, so an
                        // absent or JSON null value leaves the field unset.
                        if (!o.isNull("preview_url"))
                            bookmark.previewUrl = o.getString("preview_url");

                        if (!o.isNull("media")) {
                            JSONObject media = o.getJSONObject("media");
                            if (!media.isNull("url"))
                                bookmark.mediaUrl = media.getString("url");
                        }

                        bookmarks.add(bookmark);
                    }
                    receiver.onReceived(bookmarks);
                }
                catch (Exception e) {
                    // Parse errors and failed requests still call receiver, with an empty list, so
                    // the countdown in loadBookmarks keeps moving.
                    receiver.onReceived(new ArrayList<Bookmark>());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
                receiver.onReceived(new ArrayList<Bookmark>());
            }
        });
    }

    //get user info

    public static void getUPublicUserInfo(String email, JsonHttpResponseHandler inhandler){
        // Looks up a user's public profile by email; no auth token is sent.
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/get_public_profile";

        RequestParams params = new RequestParams();
        params.put("user", email);

        getClient().post(url, params, inhandler);
    }

    //get articles for author

    public static void getAssetsForAuthor(String email, JsonHttpResponseHandler handler){
        // Searches editorial assets by author email, returning at most 8 results.
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search/";

        RequestParams params = new RequestParams();
        params.put("a", email);
        params.put("l", 8);

        getClient().get(url, params, handler);
    }

    /**
     * loadBookmarksLists hands its parsed list back to loadBookmarks through this callback, once
     * per completed request and with an empty list on any error.
     */
    private interface  BookmarkReceiver {
        void onReceived(List<Bookmark> bookmarks);
    }
}
