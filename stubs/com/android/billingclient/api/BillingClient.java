/*
 * Stand-in for Google Play Billing's BillingClient, in place of the Play Store app and its billing
 * service (the real library only works by binding to that app). Only the members BillingPlugin
 * calls, plus two calls for tests. Products come from catalog.json beside this file. The buyer
 * does not pay unless a test's own call says so. Every listener answers on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BillingClient {

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;
    }

    // The account's purchases by token: what the buyer owns, across clients.
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final Map<String, ProductDetails> catalog = loadCatalog();
    private static boolean buyerPays;
    private static BillingClient latest;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }

        public BillingClient build() {
            latest = new BillingClient(listener);
            return latest;
        }
    }

    /** For tests only: whether the buyer pays in the flows launched from now on. */
    public static void setBuyerPays(boolean pays) { buyerPays = pays; }

    /** For tests only: the buyer pays for a product outside any flow, and the app is told. */
    public static Purchase sendPaidPurchase(String productId) {
        Purchase purchase = buy(catalog.get(productId));
        BillingClient client = latest;
        client.main.post(() -> client.listener.onPurchasesUpdated(result(BillingResponseCode.OK),
                Collections.singletonList(purchase)));
        return purchase;
    }

    public boolean isReady() { return ready; }

    /**
     * Always succeeds one main-looper turn later and never calls onBillingServiceDisconnected; the
     * real client binds to the Play billing service, which can fail or drop.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    /**
     * Only clears ready; unlike the real client, nothing is unbound.
     */
    public void endConnection() { ready = false; }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener detailsListener) {
        main.post(() -> {
            List<ProductDetails> found = new ArrayList<>();
            for (QueryProductDetailsParams.Product p : params.products) {
                ProductDetails details = catalog.get(p.productId);
                if (details != null && details.getProductType().equals(p.productType)) found.add(details);
            }
            detailsListener.onProductDetailsResponse(result(BillingResponseCode.OK), found);
        });
    }

    /**
     * Shows no purchase screen and ignores the offer token: it returns OK at once and posts a paid
     * purchase or USER_CANCELED, chosen by buyerPays as read at launch, whereas the real client
     * lets the user decide in the Play UI.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails details = params.productDetailsParams.get(0).productDetails;
        boolean pays = buyerPays;
        main.post(() -> {
            if (pays) {
                listener.onPurchasesUpdated(result(BillingResponseCode.OK),
                        Collections.singletonList(buy(details)));
            } else {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener ackListener) {
        main.post(() -> {
            Purchase purchase = owned.get(params.purchaseToken);
            if (purchase != null) purchase.acknowledged = true;
            ackListener.onAcknowledgePurchaseResponse(ownedResult(purchase));
        });
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        main.post(() -> consumeListener.onConsumeResponse(
                ownedResult(owned.remove(params.purchaseToken)), params.purchaseToken));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        main.post(() -> {
            List<Purchase> list = new ArrayList<>();
            for (Purchase p : owned.values()) {
                if (p.productType.equals(params.productType)) list.add(p);
            }
            purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), list);
        });
    }

    private static Purchase buy(ProductDetails details) {
        Purchase purchase = new Purchase(details);
        owned.put(purchase.getPurchaseToken(), purchase);
        return purchase;
    }

    private static BillingResult ownedResult(Purchase purchase) {
        return purchase != null ? result(BillingResponseCode.OK)
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
    }

    private static BillingResult result(int code) { return new BillingResult(code, ""); }

    private static Map<String, ProductDetails> loadCatalog() {
        Map<String, ProductDetails> loaded = new LinkedHashMap<>();
        try (InputStream in = BillingClient.class.getResourceAsStream("catalog.json")) {
            JSONArray products = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < products.length(); i++) {
                ProductDetails details = new ProductDetails(products.getJSONObject(i));
                loaded.put(details.getProductId(), details);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("catalog.json", e);
        }
        return loaded;
    }
}
