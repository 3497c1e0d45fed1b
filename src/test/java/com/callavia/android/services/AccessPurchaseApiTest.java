/*
 * Calls the access and purchase endpoints in order for one new account: the rules list,
 * entitlements, then purchase validation. Validation answers 402 for an unpaid token and 200 once
 * the server marks that token paid. isSubscriber only changes after getUserEntitlements is fetched
 * again, so entitlements are read both before and after validating.
 */
package com.callavia.android.services;

import com.callavia.android.WebserviceTest;
import com.callavia.android.utilities.AccessControl;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AccessPurchaseApiTest extends WebserviceTest {
    @Test
    public void readsRulesAndVerifiesAPaidPurchase() throws Exception {
        Answer rules = new Answer();
        APIService.getRules(rules);
        assertEquals(3, rules.await().json.getJSONArray("rules").length());

        webservice.addUser("buyer@example.com", "buyer-pass", "Buyer");
        login("buyer@example.com", "buyer-pass");
        Answer before = new Answer();
        APIService.getUserEntitlements(before);
        before.await();
        assertFalse(AccessControl.isSubscriber());

        Answer unpaid = new Answer();
        APIService.validatePurchase("digital_monthly", "token-unpaid", unpaid);
        assertEquals(402, unpaid.await().status);

        webservice.markPurchasePaid("token-paid");
        Answer paid = new Answer();
        APIService.validatePurchase("digital_monthly", "token-paid", paid);
        assertEquals(200, paid.await().status);
        Answer after = new Answer();
        APIService.getUserEntitlements(after);
        after.await();
        assertTrue(AccessControl.isSubscriber());
    }
}
