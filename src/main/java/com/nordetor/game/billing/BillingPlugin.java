/*
 * Bridges JavaScript calls to Google Play Billing so the web layer can look up products, run a
 * purchase, acknowledge or consume a purchase, and list owned purchases. Each bridge method checks
 * its arguments, then hands its billing work to runWhenConnected, which runs it at once when the
 * client is ready or queues it until a successful connection flushes the queue. A purchase uses
 * the ProductDetails cached by querySkuDetails, or runs its own query first, and parks the call in
 * pendingPurchaseCall. The purchases listener then settles that call, or broadcasts a
 * purchaseUpdate event when no call is waiting. Dropped or failed connections are retried on the
 * main thread with a delay that doubles up to one minute, and results reach JavaScript as
 * JSObjects built by the serialization helpers.
 */
package com.nordetor.game.billing;

import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Native Google Play Billing wrapper for Capacitor.
 *
 * Bridge methods map to native BillingClient operations; this plugin only
 * talks to Google Play.
 *
 * launchBillingFlow requires an active AppCompatActivity, resolved via the
 * plugin's getActivity().
 */
@CapacitorPlugin(name = "BillingPlugin")
public class BillingPlugin extends Plugin {

    private static final String TAG = "NordeTorBilling";

    /**
     * Created in load through setupBillingClient and set to null in handleOnDestroy;
     * connectIfNeeded does nothing while it is null.
     */
    private BillingClient billingClient;

    // Maps Google product ID -> ProductDetails cached from queryProductDetails.
    // launchBillingFlow needs the full ProductDetails object to build the params,
    // so we cache the query result instead of re-querying on every purchase.
    private final Map<String, ProductDetails> productCache = new ConcurrentHashMap<>();

    // Holds the most recent purchase-flow PluginCall while waiting for
    // PurchasesUpdatedListener to fire. setKeepAlive(true) keeps it alive
    // until then.
    private PluginCall pendingPurchaseCall;

    // Connection state. The Play Billing client connects asynchronously and
    // can drop; queue actions until connected, then auto-reconnect with
    // exponential backoff on disconnect.
    private volatile boolean connected = false;
    /**
     * Actions waiting for a connection, drained by flushPending. The list is synchronized so adds
     * from bridge calls do not interleave with the copy-and-clear in flushPending, which also
     * locks the list itself.
     */
    private final List<Runnable> pendingOnConnected = Collections.synchronizedList(new ArrayList<>());
    /**
     * Delay before the next reconnect attempt. scheduleReconnect doubles it up to the cap, and a
     * successful setup resets it to 1000, so repeated failures wait 1s, 2s, 4s, 8s, 16s, 32s, then
     * 60s each time.
     */
    private long reconnectBackoffMs = 1000L;
    private static final long MAX_RECONNECT_BACKOFF_MS = 60_000L;

    /**
     * Receives the outcome of every purchase flow, and also purchases that arrive with no flow of
     * ours running. The pending call is read and cleared first, so each update settles at most one
     * call, and only once.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = (result, purchases) -> {
        PluginCall call = pendingPurchaseCall;
        pendingPurchaseCall = null;
        if (call == null) {
            // Purchase update with no pending call: emit as an event so the
            // JS layer can pick it up via listener.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                // Each purchase in the update goes out as its own purchaseUpdate event.
                for (Purchase p : purchases) {
                    notifyListeners("purchaseUpdate", purchaseToJSON(p));
                }
            }
            return;
        }
        int code = result.getResponseCode();
        // A cancel gets its own message so the JS side can tell it apart from real failures.
        if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            call.reject("User canceled the purchase.");
            return;
        }
        if (code != BillingClient.BillingResponseCode.OK) {
            call.reject("Purchase failed: " + responseToString(code) + " (" + result.getDebugMessage() + ")");
            return;
        }
        // A success code with no purchases is still rejected, so a resolve always carries a
        // purchase object.
        if (purchases == null || purchases.isEmpty()) {
            call.reject("Purchase succeeded but Google returned no purchases.");
            return;
        }
        // Only the first purchase is returned, matching the single product that launchFlowInternal
        // puts in the flow params.
        call.resolve(purchaseToJSON(purchases.get(0)));
    };

    @Override
    public void load() {
        super.load();
        // The client is built and the connection started as soon as the plugin loads, so early
        // bridge calls usually find a connection ready or already underway.
        setupBillingClient();
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        if (billingClient != null) {
            // Errors while closing are ignored because the plugin is being torn down anyway, and
            // nulling the field stops later connect attempts from reusing the old client.
            try { billingClient.endConnection(); } catch (Throwable ignore) {}
            billingClient = null;
        }
    }

    private void setupBillingClient() {
        // Enabling pending purchases for one-time products means a purchase can come back before
        // payment completes; its purchaseState in purchaseToJSON tells the JS side which case it
        // is.
        billingClient = BillingClient.newBuilder(getContext())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
                )
                .build();
        connectIfNeeded();
    }

    private void connectIfNeeded() {
        // Three cases: no client does nothing, a ready client marks the plugin connected and
        // drains the queue, and any other state starts a new asynchronous connection.
        if (billingClient == null || billingClient.isReady()) {
            if (billingClient != null && billingClient.isReady()) {
                connected = true;
                flushPending();
            }
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Success resets the backoff so a later drop starts again at one second, then runs
                // every queued action.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connected = true;
                    reconnectBackoffMs = 1000L;
                    flushPending();
                } else {
                    // A failed setup schedules a retry; queued actions stay queued until some
                    // attempt succeeds.
                    connected = false;
                    scheduleReconnect();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // On a drop the flag is cleared so runWhenConnected queues new work until a
                // reconnect succeeds.
                connected = false;
                scheduleReconnect();
            }
        });
    }

    private void scheduleReconnect() {
        // The delay is read before doubling, so the first retry waits 1000 ms and the stored value
        // becomes 2000.
        final long delay = reconnectBackoffMs;
        reconnectBackoffMs = Math.min(reconnectBackoffMs * 2, MAX_RECONNECT_BACKOFF_MS);
        // Use the WebView handler for a main-thread delayed callback.
        getBridge().getWebView().postDelayed(this::connectIfNeeded, delay);
    }

    private void runWhenConnected(Runnable action) {
        // Both the flag and isReady must hold, so a client that has stopped being ready is not
        // used even while the flag still reads true.
        if (connected && billingClient != null && billingClient.isReady()) {
            action.run();
        } else {
            pendingOnConnected.add(action);
            // Queuing before the connect call lets a client that is already ready flush this
            // action straight away inside connectIfNeeded.
            connectIfNeeded();
        }
    }

    private void flushPending() {
        List<Runnable> snapshot;
        synchronized (pendingOnConnected) {
            // Copying and clearing under the list lock, then running outside it, means actions
            // that call runWhenConnected again do not run while this thread holds the lock.
            snapshot = new ArrayList<>(pendingOnConnected);
            pendingOnConnected.clear();
        }
        for (Runnable r : snapshot) {
            // An exception from one action is swallowed so the remaining actions still run; the
            // failing action's PluginCall is not rejected by this loop.
            try { r.run(); } catch (Throwable t) { /* swallow */ }
        }
    }

    // ─── Bridge methods ──────────────────────────────────────────────────

    /**
     * Query product details for one product. Caches the result.
     *
     * @param call args: { product (string), type ('INAPP' | 'SUBS') }
     */
    @PluginMethod
    public void querySkuDetails(PluginCall call) {
        final String productId = call.getString("product");
        final String typeStr = call.getString("type", "INAPP");
        if (TextUtils.isEmpty(productId)) {
            call.reject("Missing required arg: product");
            return;
        }
        // Only a case-insensitive "SUBS" selects subscriptions; a missing type or any other string
        // becomes INAPP, so "subs" maps to SUBS and "foo" maps to INAPP.
        final String bcType = "SUBS".equalsIgnoreCase(typeStr)
                ? BillingClient.ProductType.SUBS
                : BillingClient.ProductType.INAPP;

        runWhenConnected(() -> {
            QueryProductDetailsParams.Product p = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(bcType)
                    .build();
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(Collections.singletonList(p))
                    .build();
            billingClient.queryProductDetailsAsync(params, (result, list) -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    call.reject("Query failed: " + responseToString(result.getResponseCode())
                            + " (" + result.getDebugMessage() + ")");
                    return;
                }
                // An OK response with an empty list means Play returned no product with that ID
                // for the chosen type.
                if (list == null || list.isEmpty()) {
                    call.reject("ITEM_UNAVAILABLE: " + productId);
                    return;
                }
                ProductDetails details = list.get(0);
                // The cache is keyed by product ID alone and a newer query overwrites the older
                // entry, so a later launchBillingFlow for this ID uses these details whatever type
                // it passes.
                productCache.put(productId, details);
                call.resolve(productDetailsToJSON(details));
            });
        });
    }

    /**
     * Launch the Play Billing overlay for a product. Resolves with the
     * purchase object on success; rejects on user-cancel or error.
     *
     * @param call args: { product, type }
     */
    @PluginMethod
    public void launchBillingFlow(PluginCall call) {
        final String productId = call.getString("product");
        final String typeStr = call.getString("type", "INAPP");
        if (TextUtils.isEmpty(productId)) {
            call.reject("Missing required arg: product");
            return;
        }
        // Only one flow may run at a time, because the listener settles the single
        // pendingPurchaseCall. That field is set later in launchFlowInternal, so this check sees
        // only flows already launched, not ones still queued.
        if (pendingPurchaseCall != null) {
            call.reject("A purchase is already in progress. Try again in a moment.");
            return;
        }

        runWhenConnected(() -> {
            // On a cache hit the flow launches straight away; on a miss the product is queried
            // with the given type and cached before launching.
            ProductDetails details = productCache.get(productId);
            if (details == null) {
                // Fall back: query first.
                String bcType = "SUBS".equalsIgnoreCase(typeStr)
                        ? BillingClient.ProductType.SUBS
                        : BillingClient.ProductType.INAPP;
                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                        .setProductList(Collections.singletonList(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(productId)
                                        .setProductType(bcType)
                                        .build()
                        ))
                        .build();
                billingClient.queryProductDetailsAsync(params, (r, l) -> {
                    // Any failure here, including a non-OK response code, is reported as
                    // ITEM_UNAVAILABLE rather than with the response name.
                    if (r.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && l != null && !l.isEmpty()) {
                        productCache.put(productId, l.get(0));
                        launchFlowInternal(l.get(0), call);
                    } else {
                        call.reject("ITEM_UNAVAILABLE: " + productId);
                    }
                });
            } else {
                launchFlowInternal(details, call);
            }
        });
    }

    private void launchFlowInternal(ProductDetails details, PluginCall call) {
        BillingFlowParams.ProductDetailsParams.Builder detailsParamsBuilder =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details);
        // A subscription needs an offer token, so the first offer is used; one-time products are
        // launched without a token.
        if (BillingClient.ProductType.SUBS.equals(details.getProductType())) {
            List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
            if (offers == null || offers.isEmpty()) {
                call.reject("No subscription offers for " + details.getProductId());
                return;
            }
            // Default to the first offer's token.
            detailsParamsBuilder.setOfferToken(offers.get(0).getOfferToken());
        }

        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(detailsParamsBuilder.build()))
                .build();

        // The billing overlay needs a host Activity; without one the call is rejected before it is
        // stored as pending.
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("No active Activity for billing flow.");
            return;
        }

        // The call is stored before launching so the listener can find it, and keep-alive stops
        // Capacitor from releasing it when this method returns without resolving.
        pendingPurchaseCall = call;
        call.setKeepAlive(true);
        BillingResult launchResult = billingClient.launchBillingFlow(activity, params);
        // When the launch is refused at once the listener will not fire for it, so the slot is
        // freed here and a new purchase can start.
        if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            pendingPurchaseCall = null;
            call.reject("launchBillingFlow rejected: "
                    + responseToString(launchResult.getResponseCode())
                    + " (" + launchResult.getDebugMessage() + ")");
            return;
        }
        // Result is delivered via purchasesUpdatedListener which resolves
        // pendingPurchaseCall above.
    }

    /**
     * Acknowledge a purchase.
     */
    @PluginMethod
    public void sendAck(PluginCall call) {
        // The purchase token comes from a purchase object such as one from launchBillingFlow,
        // queryPurchases or a purchaseUpdate event.
        final String purchaseToken = call.getString("purchaseToken");
        if (TextUtils.isEmpty(purchaseToken)) {
            call.reject("Missing required arg: purchaseToken");
            return;
        }
        runWhenConnected(() -> {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();
            billingClient.acknowledgePurchase(params, result -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    call.resolve(new JSObject().put("acknowledged", true));
                } else {
                    call.reject("ack failed: " + responseToString(result.getResponseCode())
                            + " (" + result.getDebugMessage() + ")");
                }
            });
        });
    }

    /**
     * Consume a one-time product so the user can re-purchase.
     */
    @PluginMethod
    public void consume(PluginCall call) {
        final String purchaseToken = call.getString("purchaseToken");
        if (TextUtils.isEmpty(purchaseToken)) {
            call.reject("Missing required arg: purchaseToken");
            return;
        }
        runWhenConnected(() -> {
            ConsumeParams params = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();
            // A successful consume resolves with a fixed flag rather than the token that the
            // callback returns.
            billingClient.consumeAsync(params, (result, outToken) -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    call.resolve(new JSObject().put("consumed", true));
                } else {
                    call.reject("consume failed: " + responseToString(result.getResponseCode())
                            + " (" + result.getDebugMessage() + ")");
                }
            });
        });
    }

    /**
     * Query all current purchases of a given type.
     *
     * @param call args: { type: 'INAPP' | 'SUBS' }
     */
    @PluginMethod
    public void queryPurchases(PluginCall call) {
        // With no type given this lists one-time purchases; only "SUBS" in any case lists
        // subscriptions.
        final String typeStr = call.getString("type", "INAPP");
        final String bcType = "SUBS".equalsIgnoreCase(typeStr)
                ? BillingClient.ProductType.SUBS
                : BillingClient.ProductType.INAPP;
        runWhenConnected(() -> {
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType(bcType)
                    .build();
            billingClient.queryPurchasesAsync(params, (result, list) -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // Unlike the other rejections, this message leaves out the debug text.
                    call.reject("queryPurchases failed: " + responseToString(result.getResponseCode()));
                    return;
                }
                JSArray arr = new JSArray();
                // A null list is treated as no purchases, so the call resolves with an empty
                // array.
                if (list != null) {
                    for (Purchase p : list) arr.put(purchaseToJSON(p));
                }
                call.resolve(new JSObject().put("purchases", arr));
            });
        });
    }

    // ─── Serialization helpers ───────────────────────────────────────────

    private JSObject productDetailsToJSON(ProductDetails pd) {
        JSObject o = new JSObject();
        o.put("productId", pd.getProductId());
        o.put("title", pd.getTitle());
        o.put("description", pd.getDescription());
        o.put("type", pd.getProductType());

        // Price fields are added only when Play supplies offer details; otherwise the object
        // carries just ID, title, description and type.
        if (BillingClient.ProductType.INAPP.equals(pd.getProductType())) {
            ProductDetails.OneTimePurchaseOfferDetails otd = pd.getOneTimePurchaseOfferDetails();
            if (otd != null) {
                o.put("price", otd.getFormattedPrice());
                // Micros are millionths of the currency unit, so a price of 1.99 arrives as
                // 1990000.
                o.put("priceMicros", otd.getPriceAmountMicros());
                o.put("currency", otd.getPriceCurrencyCode());
            }
        } else {
            // SUBS: pick the first pricing phase of the first offer.
            List<ProductDetails.SubscriptionOfferDetails> offers = pd.getSubscriptionOfferDetails();
            if (offers != null && !offers.isEmpty()) {
                ProductDetails.SubscriptionOfferDetails offer = offers.get(0);
                List<ProductDetails.PricingPhase> phases =
                        offer.getPricingPhases().getPricingPhaseList();
                if (phases != null && !phases.isEmpty()) {
                    // Only the first pricing phase of the first offer is reported, so whatever
                    // that phase charges and its billing period are what JavaScript sees.
                    ProductDetails.PricingPhase ph = phases.get(0);
                    o.put("price", ph.getFormattedPrice());
                    o.put("priceMicros", ph.getPriceAmountMicros());
                    o.put("currency", ph.getPriceCurrencyCode());
                    o.put("billingPeriod", ph.getBillingPeriod());
                }
            }
        }
        return o;
    }

    private JSObject purchaseToJSON(Purchase p) {
        JSObject o = new JSObject();
        o.put("purchaseToken", p.getPurchaseToken());
        // A missing order ID becomes an empty string so the field is always present.
        o.put("orderId", p.getOrderId() != null ? p.getOrderId() : "");
        o.put("acknowledged", p.isAcknowledged());
        o.put("autoRenewing", p.isAutoRenewing());
        o.put("purchaseState", p.getPurchaseState());
        o.put("purchaseTime", p.getPurchaseTime());

        JSArray productIds = new JSArray();
        for (String id : p.getProducts()) productIds.put(id);
        o.put("products", productIds);
        // productId is a shortcut to the first entry of products and is left out when the list is
        // empty.
        if (!p.getProducts().isEmpty()) {
            o.put("productId", p.getProducts().get(0));
        }
        return o;
    }

    /**
     * Turns Play response codes into names for rejection messages; codes not listed fall through
     * to "UNKNOWN(n)", so 99 becomes "UNKNOWN(99)".
     */
    private static String responseToString(int code) {
        switch (code) {
            case BillingClient.BillingResponseCode.OK:                    return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED:          return "USER_CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:    return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:    return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:       return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:        return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR:                  return "ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:      return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:         return "ITEM_NOT_OWNED";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:   return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:  return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.NETWORK_ERROR:          return "NETWORK_ERROR";
            default:                                                       return "UNKNOWN(" + code + ")";
        }
    }
}
