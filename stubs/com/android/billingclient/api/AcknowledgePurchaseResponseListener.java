// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (see BillingClient): only what BillingPlugin calls.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
