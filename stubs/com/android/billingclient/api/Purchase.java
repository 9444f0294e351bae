// Stand-in for Google Play Billing's Purchase (see BillingClient): only what BillingPlugin calls.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** A purchase the buyer paid for: owned from then on, until it is consumed. */
public final class Purchase {
    private static final int PURCHASED = 1;
    private static int orders;

    final String productType;
    private final String productId;
    private final String purchaseToken = UUID.randomUUID().toString();
    private final String orderId = String.format("GPA.3300-0000-0000-%05d", ++orders);
    private final long purchaseTime = System.currentTimeMillis();
    boolean acknowledged;

    Purchase(ProductDetails product) {
        productId = product.getProductId();
        productType = product.getProductType();
    }

    public String getPurchaseToken() { return purchaseToken; }

    public String getOrderId() { return orderId; }

    public boolean isAcknowledged() { return acknowledged; }

    public boolean isAutoRenewing() { return BillingClient.ProductType.SUBS.equals(productType); }

    public int getPurchaseState() { return PURCHASED; }

    public long getPurchaseTime() { return purchaseTime; }

    public List<String> getProducts() { return Collections.singletonList(productId); }
}
