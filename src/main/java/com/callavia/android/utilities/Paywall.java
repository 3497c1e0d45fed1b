package com.callavia.android.utilities;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.callavia.android.R;
import com.callavia.android.activities.LoginActivity;
import com.callavia.android.activities.SubscribeActivity;
import com.callavia.android.db.Prefs;

/**
 * The article screen's paywall overlay and meter message.
 */
public class Paywall {
    /**
     * Shows the restricted overlay with the paywall text; subscribe shows when products are
     * configured and login when logged out, as on the web page screen's overlay.
     */
    public static void showPaywall(View view, AccessControl.Result result, String articleId) {
        view.setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.tvRestrictedMessage)).setText(result.message.getSecond());
        Button subscribe = view.findViewById(R.id.bSubscribe);
        subscribe.setVisibility(Configuration.getSubscribeProducts().isEmpty() ? View.GONE : View.VISIBLE);
        Utility.setSelectedButtonColors(subscribe);
        subscribe.setOnClickListener(v -> SubscribeActivity.launchSubscribeFlow(v.getContext(), LoginActivity.FROM_PAYWALL));
        TextView login = view.findViewById(R.id.tvLogin);
        login.setVisibility(Prefs.isLoggedIn() ? View.GONE : View.VISIBLE);
        login.setOnClickListener(v -> LoginActivity.newInstance(v.getContext(), LoginActivity.FROM_PAYWALL));
        AnalyticsCollector.sendScreenEvent("Paywall: " + articleId);
    }

    public static void showMeterMessage(View view, AccessControl.Result result) {
        Toast.makeText(view.getContext(), result.message.getFirst(), Toast.LENGTH_LONG).show();
    }
}
