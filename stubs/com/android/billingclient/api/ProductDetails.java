// Stand-in for Google Play Billing's ProductDetails (see BillingClient): only what BillingPlugin calls.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/** One product of the catalog (catalog.json), as the Play Console holds it. */
public final class ProductDetails {
    private final JSONObject product;

    ProductDetails(JSONObject product) { this.product = product; }

    public String getProductId() { return product.optString("productId"); }

    public String getTitle() { return product.optString("title"); }

    public String getDescription() { return product.optString("description"); }

    public String getProductType() { return product.optString("type"); }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(getProductType())
                ? new OneTimePurchaseOfferDetails(product) : null;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        JSONArray offers = product.optJSONArray("offers");
        if (offers == null) return null;
        List<SubscriptionOfferDetails> list = new ArrayList<>();
        for (int i = 0; i < offers.length(); i++) {
            list.add(new SubscriptionOfferDetails(offers.optJSONObject(i)));
        }
        return list;
    }

    static class Price {
        final JSONObject price;

        Price(JSONObject price) { this.price = price; }

        public long getPriceAmountMicros() { return price.optLong("priceMicros"); }

        public String getPriceCurrencyCode() { return price.optString("currency"); }

        public String getFormattedPrice() {
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
            format.setCurrency(Currency.getInstance(getPriceCurrencyCode()));
            return format.format(getPriceAmountMicros() / 1_000_000.0);
        }
    }

    public static final class OneTimePurchaseOfferDetails extends Price {
        OneTimePurchaseOfferDetails(JSONObject price) { super(price); }
    }

    public static final class PricingPhase extends Price {
        PricingPhase(JSONObject price) { super(price); }

        public String getBillingPeriod() { return price.optString("billingPeriod"); }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> phases = new ArrayList<>();

        public List<PricingPhase> getPricingPhaseList() { return phases; }
    }

    public static final class SubscriptionOfferDetails {
        private final JSONObject offer;

        SubscriptionOfferDetails(JSONObject offer) { this.offer = offer; }

        public String getOfferToken() { return offer.optString("offerToken"); }

        public PricingPhases getPricingPhases() {
            PricingPhases phases = new PricingPhases();
            JSONArray list = offer.optJSONArray("pricingPhases");
            for (int i = 0; list != null && i < list.length(); i++) {
                phases.phases.add(new PricingPhase(list.optJSONObject(i)));
            }
            return phases;
        }
    }
}
