package com.callavia.android.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.callavia.android.R;
import com.callavia.android.db.Prefs;
import com.callavia.android.models.Article;
import com.callavia.android.models.Card;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by the screens and the webservice client.
 */
public class Utility {
    private static final Utility instance = new Utility();
    /** An ISO 8601 period of one unit, such as P1W, P1M, P3M or P1Y. */
    private static final Pattern PERIOD = Pattern.compile("P(\\d+)([DWMY])");

    public static Utility getInstance() {
        return instance;
    }

    /**
     * The webservice's host with a trailing slash and no scheme. The system property
     * callavia.site.host, when set, takes the place of the configured host (runs and tests point it
     * at the webservice stand-in).
     */
    public static String getBaseUrlWithoutPrefix() {
        String host = System.getProperty("callavia.site.host");
        return (host != null ? host : Configuration.getSiteHost()) + "/";
    }

    /** True for a URL on the site's own host. */
    public static boolean isDomainExist(String url) {
        Uri uri = Uri.parse(url);
        String site = getBaseUrlWithoutPrefix().replace("/", "");
        String host = uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
        return site.equalsIgnoreCase(host);
    }

    /** The headers the site's own pages get: the app's request header. */
    public HashMap<String, String> getHeaderUrl() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Callavia-Now-API-Version", "3.0");
        return headers;
    }

    public static void setSelectedButtonColors(Button button) {
        button.setBackgroundTintList(ColorStateList.valueOf(Configuration.getButtonColor()));
        button.setTextColor(Configuration.getButtonTextColor());
    }

    public static void setUnselectedButtonColors(Button button) {
        button.setBackgroundTintList(ColorStateList.valueOf(Configuration.getButtonTextColor()));
        button.setTextColor(Configuration.getButtonColor());
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Opens the signed-in user's assertion URL in a web view that is never shown, so the site's
     * pages opened later know the user through its cookies.
     */
    public static void loadAssertionUrlInBackground(Context context) {
        String url = Prefs.getAuthAssertionUrl();
        if (!url.isEmpty())
            new WebView(context).loadUrl(url);
    }

    /** "week", "month", "3 months" or "year" for an ISO 8601 period; the period itself otherwise. */
    public static String getSubscriptionLength(Context context, String period) {
        return periodText(context, period, R.string.period_week, R.string.period_month, R.string.period_months, R.string.period_year);
    }

    /** "Weekly subscription", "3-month subscription" and so on for an ISO 8601 period. */
    public static String getSubscriptionDescription(Context context, String period) {
        return periodText(context, period, R.string.subscription_description_week, R.string.subscription_description_month,
                R.string.subscription_description_months, R.string.subscription_description_year);
    }

    /** The text for the period's unit; months takes the count. */
    private static String periodText(Context context, String period, int week, int month, int months, int year) {
        Matcher matcher = PERIOD.matcher(period);
        if (!matcher.matches())
            return period;
        int count = Integer.parseInt(matcher.group(1));
        switch (matcher.group(2)) {
            case "W":
                return context.getString(week);
            case "M":
                return count == 1 ? context.getString(month) : context.getString(months, count);
            case "Y":
                return context.getString(year);
            default:
                return period;
        }
    }

    public void shareArticle(Article article, Activity activity) {
        share(article.title, article.url, activity);
    }

    public void shareArticle(Card card, Activity activity) {
        share(card.title, card.url, activity);
    }

    private void share(String title, String url, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + url);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    /** Adds a banner of the ad unit at the bottom of the given view. */
    public void implementBottomBannerAds(Activity activity, ViewGroup view, String adUnit) {
        AdView adView = new AdView(activity);
        adView.setAdUnitId(adUnit);
        view.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        adView.loadAd(new AdRequest.Builder().build());
    }
}
