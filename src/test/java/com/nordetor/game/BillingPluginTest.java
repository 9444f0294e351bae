/*
 * Drives the billing plugin through the Capacitor bridge under Robolectric: each test builds a
 * WebSide, posts calls as the web game does and checks the JSON replies. BillingClient's static
 * buyer-pays switch decides whether a launched flow pays or cancels. Because the switch is static
 * it outlives a test, so buyerStopsPaying clears it after each one. Errors are compared by exact
 * message or by prefix.
 */
package com.nordetor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingPluginTest {
    @After
    public void buyerStopsPaying() {
        BillingClient.setBuyerPays(false);
    }

    /**
     * Fails the test if the reply succeeded, otherwise returns its error message for the caller to
     * compare.
     */
    private static String error(JSONObject reply) throws Exception {
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    /**
     * Queries INAPP purchases and scans them for the token; null means the token is no longer
     * owned, as after a consume.
     */
    private static JSONObject owned(WebSide web, String token) throws Exception {
        JSONArray purchases = web.call("BillingPlugin", "queryPurchases", "{\"type\":\"INAPP\"}")
                .getJSONObject("data").getJSONArray("purchases");
        for (int i = 0; i < purchases.length(); i++) {
            if (token.equals(purchases.getJSONObject(i).getString("purchaseToken"))) return purchases.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void querySkuDetailsGivesOneTimeAndSubscriptionPrices() throws Exception {
        WebSide web = new WebSide();
        JSONObject coins = web.call("BillingPlugin", "querySkuDetails", "{\"product\":\"coins_100\",\"type\":\"INAPP\"}")
                .getJSONObject("data");
        assertEquals("coins_100", coins.getString("productId"));
        assertEquals("100 Coins", coins.getString("title"));
        // The reply carries the billing library's lowercase product type, not the uppercase INAPP
        // sent in the options.
        assertEquals("inapp", coins.getString("type"));
        assertEquals("$0.99", coins.getString("price"));
        // priceMicros is the price in millionths of the currency unit: $0.99 gives 990000.
        assertEquals(990000, coins.getLong("priceMicros"));
        assertEquals("USD", coins.getString("currency"));

        JSONObject vip = web.call("BillingPlugin", "querySkuDetails", "{\"product\":\"vip_monthly\",\"type\":\"SUBS\"}")
                .getJSONObject("data");
        assertEquals("subs", vip.getString("type"));
        assertEquals("P1M", vip.getString("billingPeriod"));
        assertEquals(990000, vip.getLong("priceMicros"));
    }

    @Test
    public void querySkuDetailsRejectsAnUnknownOrMissingProduct() throws Exception {
        WebSide web = new WebSide();
        // An unknown id and a known id asked under the wrong type both give ITEM_UNAVAILABLE with
        // the id, since vip_monthly answers only as SUBS.
        assertEquals("ITEM_UNAVAILABLE: nope", error(web.call("BillingPlugin", "querySkuDetails", "{\"product\":\"nope\"}")));
        assertEquals("ITEM_UNAVAILABLE: vip_monthly",
                error(web.call("BillingPlugin", "querySkuDetails", "{\"product\":\"vip_monthly\",\"type\":\"INAPP\"}")));
        assertEquals("Missing required arg: product", error(web.call("BillingPlugin", "querySkuDetails", "{}")));
    }

    @Test
    public void aBuyerWhoDoesNotPayCancels() throws Exception {
        // buyerPays is false unless a test sets it, so the flow ends in USER_CANCELED and the
        // plugin rejects with this message.
        JSONObject reply = new WebSide().call("BillingPlugin", "launchBillingFlow", "{\"product\":\"coins_100\",\"type\":\"INAPP\"}");
        assertEquals("User canceled the purchase.", error(reply));
    }

    @Test
    public void aPaidPurchaseIsOwnedAcknowledgedAndConsumed() throws Exception {
        WebSide web = new WebSide();
        BillingClient.setBuyerPays(true);
        JSONObject purchase = web.call("BillingPlugin", "launchBillingFlow", "{\"product\":\"coins_100\",\"type\":\"INAPP\"}")
                .getJSONObject("data");
        assertEquals("coins_100", purchase.getString("productId"));
        assertEquals("coins_100", purchase.getJSONArray("products").getString(0));
        assertEquals(1, purchase.getInt("purchaseState"));
        assertFalse(purchase.getBoolean("acknowledged"));
        assertFalse(purchase.getString("orderId").isEmpty());
        String token = purchase.getString("purchaseToken");
        assertFalse(owned(web, token).getBoolean("acknowledged"));

        // One token argument serves both ack and consume; consume removes the token from what the
        // account owns, so owned() then returns null.
        String args = "{\"purchaseToken\":\"" + token + "\"}";
        assertTrue(web.call("BillingPlugin", "sendAck", args).getJSONObject("data").getBoolean("acknowledged"));
        assertTrue(owned(web, token).getBoolean("acknowledged"));
        assertTrue(web.call("BillingPlugin", "consume", args).getJSONObject("data").getBoolean("consumed"));
        assertEquals(null, owned(web, token));
    }

    @Test
    public void tokensNotOwnedOrMissingAreRejected() throws Exception {
        WebSide web = new WebSide();
        String args = "{\"purchaseToken\":\"not-owned\"}";
        // An unowned token comes back as ITEM_NOT_OWNED, prefixed with the step that failed;
        // startsWith leaves room for whatever follows the code.
        assertTrue(error(web.call("BillingPlugin", "sendAck", args)).startsWith("ack failed: ITEM_NOT_OWNED"));
        assertTrue(error(web.call("BillingPlugin", "consume", args)).startsWith("consume failed: ITEM_NOT_OWNED"));
        assertEquals("Missing required arg: purchaseToken", error(web.call("BillingPlugin", "sendAck", "{}")));
    }

    @Test
    public void aSecondFlowWhileOneWaitsAndASubscriptionWithoutOffersAreRefused() throws Exception {
        WebSide web = new WebSide();
        web.call("BillingPlugin", "querySkuDetails", "{\"product\":\"coins_100\"}");
        // Both launches are handled on the plugin thread before the main looper turns again, so
        // the first flow's cancel result is still undelivered when the second arrives, and the
        // second is refused.
        String first = web.post("BillingPlugin", "launchBillingFlow", "{\"product\":\"coins_100\"}");
        String second = web.post("BillingPlugin", "launchBillingFlow", "{\"product\":\"remove_ads\"}");
        web.awaitPluginThread();
        assertEquals("User canceled the purchase.", error(web.reply(first)));
        assertEquals("A purchase is already in progress. Try again in a moment.", error(web.reply(second)));
        assertEquals("No subscription offers for vip_yearly",
                error(web.call("BillingPlugin", "launchBillingFlow", "{\"product\":\"vip_yearly\",\"type\":\"SUBS\"}")));
    }

    @Test
    public void aPurchaseWithNoFlowWaitingReachesPurchaseUpdateListeners() throws Exception {
        WebSide web = new WebSide();
        String listener = web.post("BillingPlugin", "addListener", "{\"eventName\":\"purchaseUpdate\"}");
        // Waiting for this reply runs the main looper, so setup finishes before a purchase is sent
        // outside any flow.
        web.call("BillingPlugin", "queryPurchases", "{}");
        Purchase purchase = BillingClient.sendPaidPurchase("remove_ads");
        // With no launchBillingFlow waiting, the purchase reaches the app as a purchaseUpdate
        // event on the listener's callback id.
        JSONObject event = web.reply(listener);
        assertNotNull(event);
        assertEquals(purchase.getPurchaseToken(), event.getJSONObject("data").getString("purchaseToken"));
    }

    @Test
    public void aCallMadeBeforeTheConnectionIsUpRunsOnceItIs() throws Exception {
        // The activity is only created, not started; the posted call has to wait, and succeeds
        // only after the lifecycle continues and reply runs the main looper.
        WebSide web = new WebSide(false);
        String call = web.post("BillingPlugin", "queryPurchases", "{}");
        web.awaitPluginThread();
        web.controller.start().postCreate(null).resume().visible();
        assertTrue(web.reply(call).getBoolean("success"));
    }
}
