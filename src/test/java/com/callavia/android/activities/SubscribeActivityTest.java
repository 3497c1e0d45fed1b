/*
 * Exercises the subscription screen against BillingStandIn and the webservice. A test sets the
 * purchase billing will return, marks that token paid or leaves it unpaid on the server, clicks
 * subscribe, and checks the dialog, the acknowledgement, Prefs and the server entitlement. open
 * runs a given start-up call, builds the screen and waits until the product query has answered.
 * circles lays out the offer list so its rows can be read. The screen shows a choice list for two
 * products, a single price line for one, and no subscribe button for none.
 */
package com.callavia.android.activities;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingStandIn;
import com.callavia.android.R;
import com.callavia.android.ScreenTest;
import com.callavia.android.databinding.ActivityLoginBinding;
import com.callavia.android.databinding.FragmentSubscribeBinding;
import com.callavia.android.db.Prefs;
import com.callavia.android.utilities.Configuration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SubscribeActivityTest extends ScreenTest {
    /**
     * Replaced by each open; showsTheConfiguredProducts opens three screens in turn and only reads
     * the latest.
     */
    private ActivityController<SubscribeActivity> controller;

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A fresh account on the webservice stand-in, logged in as a screen would. */
    private static String loggedInNewUser() throws Exception {
        // A random address makes every run's account new, so it starts with no entitlement on the
        // server.
        String email = "buyer-" + UUID.randomUUID() + "@example.com";
        webservice.addUser(email, "buyer-pass", "Buyer");
        login(email, "buyer-pass");
        return email;
    }

    /** Opens the screen through the given start, once billing has answered its product query. */
    private FragmentSubscribeBinding open(Runnable start) {
        start.run();
        controller = launch(SubscribeActivity.class);
        FragmentSubscribeBinding binding = FragmentSubscribeBinding.bind(controller.get().findViewById(R.id.clMain));
        waitFor(() -> binding.progressBar.getVisibility() == View.GONE);
        return binding;
    }

    /** The drawable resource of each row's circle, once the rows are laid out. */
    private static int[] circles(RecyclerView offers) {
        // RecyclerView only creates child rows after measure and layout; the 1000 by 1000 box
        // holds both rows that the tests read.
        offers.measure(0, 0);
        offers.layout(0, 0, 1000, 1000);
        int[] circles = new int[offers.getChildCount()];
        for (int i = 0; i < circles.length; i++)
            circles[i] = shadowOf(((ImageView) offers.getChildAt(i).findViewById(R.id.ivCircle)).getDrawable()).getCreatedFromResId();
        return circles;
    }

    @Test
    public void subscribesAfterSigningUp() {
        // Starting the flow while logged out opens LoginActivity first, in sign-up mode, as the
        // button text shows.
        SubscribeActivity.launchSubscribeFlow(caller(), "paywall");
        ActivityLoginBinding login = ActivityLoginBinding.bind(launch(LoginActivity.class).get().findViewById(R.id.clMain));
        assertEquals(string(R.string.signup), login.bLogin.getText().toString());
        String email = "new-" + UUID.randomUUID() + "@example.com";
        login.etEmail.setText(email);
        login.etPassword.setText("new-pass");
        login.etConfirmPassword.setText("new-pass");
        login.bLogin.performClick();
        // Also waiting for the progress bar makes sure the sign-up request has fully settled
        // before the subscribe screen opens.
        waitFor(() -> Prefs.isLoggedIn() && login.progressBar.getVisibility() == View.GONE);

        // The flow was already started above, so the start passed in here does nothing.
        FragmentSubscribeBinding binding = open(() -> { });
        // The purchase billing will return is set before the click, and the server marks that
        // token paid so verification succeeds.
        String token = BillingStandIn.setPurchase("digital_monthly");
        webservice.markPurchasePaid(token);
        binding.bSubscribe.performClick();
        waitFor(() -> string(R.string.thank_you_for_purchase_again).equals(dialogMessage()));
        // A verified purchase is acknowledged with billing, stored in Prefs and granted as an
        // entitlement on the server.
        assertTrue(BillingStandIn.isAcknowledged(token));
        assertTrue(Prefs.isSubscribed());
        assertTrue(webservice.hasEntitlement(email));
        pressDialogButton();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void showsTheConfiguredProducts() throws Exception {
        loggedInNewUser();
        FragmentSubscribeBinding two = open(() -> SubscribeActivity.launchSubscribeFlow(caller(), "profile"));
        // Two configured products give two rows; the first is selected by default, and tapping the
        // second moves the selection to it.
        assertEquals(2, circles(two.rvOffers).length);
        assertEquals("$4.99/month", ((TextView) two.rvOffers.getChildAt(0).findViewById(R.id.tvPrice)).getText().toString());
        assertEquals(string(R.string.subscription_description_year), ((TextView) two.rvOffers.getChildAt(1).findViewById(R.id.tvDescription)).getText().toString());
        assertEquals(R.drawable.circle_selected, circles(two.rvOffers)[0]);
        assertEquals(R.drawable.circle_not_selected, circles(two.rvOffers)[1]);
        two.rvOffers.getChildAt(1).performClick();
        assertEquals(R.drawable.circle_not_selected, circles(two.rvOffers)[0]);
        assertEquals(R.drawable.circle_selected, circles(two.rvOffers)[1]);

        List<String> products = Configuration.getSubscribeProducts();
        // The configured product list is edited in place, so the next open reads the shortened
        // list.
        products.remove("digital_yearly");
        FragmentSubscribeBinding one = open(() -> SubscribeActivity.launchSubscribeFlow(caller(), "profile"));
        // With one product there are no rows, and the price appears in the single tvPrice line.
        assertEquals(0, circles(one.rvOffers).length);
        assertEquals("$4.99/month", one.tvPrice.getText().toString());
        assertEquals(View.VISIBLE, one.tvPrice.getVisibility());

        products.clear();
        FragmentSubscribeBinding none = open(() -> SubscribeActivity.launchSubscribeFlow(caller(), "profile"));
        // With no products there is nothing to buy, so the subscribe button is hidden.
        assertEquals(View.GONE, none.bSubscribe.getVisibility());
    }

    @Test
    public void storesOnlyAVerifiedPurchase() throws Exception {
        String email = loggedInNewUser();
        FragmentSubscribeBinding binding = open(() -> SubscribeActivity.launchSubscribeFlow(caller(), "profile"));

        // Nothing set: billing answers cancelled.
        binding.bSubscribe.performClick();
        // A cancelled answer shows no dialog, so the test just idles and checks that nothing was
        // stored.
        idle();
        assertNull(dialogMessage());
        assertFalse(Prefs.isSubscribed());

        // Set but not paid: the stand-in refuses it.
        String refused = BillingStandIn.setPurchase("digital_monthly");
        binding.bSubscribe.performClick();
        waitFor(() -> "The purchase could not be verified".equals(dialogMessage()));
        // Even a refused purchase is acknowledged, but nothing is stored locally or on the server.
        assertTrue(BillingStandIn.isAcknowledged(refused));
        assertFalse(Prefs.isSubscribed());
        assertFalse(webservice.hasEntitlement(email));
        pressDialogButton();

        // Paid, with no password on the screen: the dialog sends to login.
        String token = BillingStandIn.setPurchase("digital_monthly");
        webservice.markPurchasePaid(token);
        binding.bSubscribe.performClick();
        waitFor(() -> string(R.string.complete_purchase).equals(dialogMessage()));
        assertTrue(Prefs.isSubscribed());
        assertTrue(webservice.hasEntitlement(email));
        pressDialogButton();
        // Pressing the complete_purchase dialog starts LoginActivity with FROM_SUBSCRIPTION and
        // closes this screen.
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(LoginActivity.FROM_SUBSCRIPTION, login.getStringExtra(LoginActivity.CALLED_FROM));
        assertTrue(controller.get().isFinishing());
    }
}
