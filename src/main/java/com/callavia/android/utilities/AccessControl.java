package com.callavia.android.utilities;

import com.callavia.android.R;
import com.callavia.android.db.Prefs;
import com.callavia.android.models.Article;
import com.callavia.android.models.PaywallSetup;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Pair;

/**
 * What the reader may read: the entitlements the webservice lists for the signed-in user, and the
 * site's access rules (free, metered or restricted sections).
 */
public class AccessControl {
    private static JSONArray entitlements = new JSONArray();
    private static JSONArray rules;

    /** Whether the reader may read an article; message holds the meter text, then the paywall text. */
    public static class Result {
        public final boolean access;
        public final Pair<String, String> message;

        Result(boolean access, String meterText, String paywallText) {
            this.access = access;
            this.message = new Pair<>(meterText, paywallText);
        }
    }

    /**
     * Keeps the entitlements of an access/user answer; null forgets them.
     */
    public static void setUserAccess(JSONObject response) {
        JSONArray list = response == null ? null : response.optJSONArray("entitlements");
        entitlements = list == null ? new JSONArray() : list;
    }

    public static boolean isSubscriber() {
        return entitlements.length() > 0;
    }

    /** Keeps the rules of an access/rules answer. */
    public static void setRules(JSONObject response) {
        rules = response.optJSONArray("rules");
    }

    public static boolean hasRules() {
        return rules != null;
    }

    /** The first rule naming one of the article's sections, or null. */
    private static JSONObject ruleFor(Article article) {
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            JSONArray sections = rule.optJSONArray("sections");
            for (int j = 0; sections != null && j < sections.length(); j++)
                if (article.getSectionTags().contains(sections.optString(j)))
                    return rule;
        }
        return null;
    }

    /**
     * A subscriber, and an article no rule restricts, get access. A metered article gets access,
     * with the meter text, while the free views of the meter last (an article counts once);
     * otherwise, and for a restricted article, the paywall text.
     */
    public static Result verifyArticle(Article article) {
        JSONObject rule = ruleFor(article);
        if (isSubscriber() || rule == null || rule.optString("access").equals("free"))
            return new Result(true, null, null);
        AppController app = AppController.getInstance();
        if (rule.optString("access").equals("metered")) {
            int limit = rule.optInt("limit");
            if (Prefs.countMeteredArticle(article.id, limit)) {
                int left = limit - Prefs.getMeteredArticleCount();
                return new Result(true, app.getResources().getQuantityString(R.plurals.meter_articles_left, left, left), null);
            }
        }
        PaywallSetup setup = Configuration.getPaywallSetup();
        String paywallText = setup != null && setup.paywall_description != null && !setup.paywall_description.isEmpty()
                ? setup.paywall_description : app.getString(R.string.paywall_text);
        return new Result(false, null, paywallText);
    }
}
