// Stand-in for Google Play Billing's BillingClient: a local store, no network.
// It sells from a small fixed catalogue. A purchase is paid only when a test has called
// makeNextPurchasePaid() since the last billing flow; otherwise the flow ends as cancelled.
// Paid purchases are kept (process-wide) until consumed or acknowledged.
// Every listener is called later on the main looper, never inside the call itself.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    private static final SkuDetails[] CATALOGUE = {
            new SkuDetails("gems_100", SkuType.INAPP, "$0.99", "USD"),
            new SkuDetails("gems_500", SkuType.INAPP, "$4.99", "USD"),
            new SkuDetails("starter_pack", SkuType.INAPP, "$1.99", "USD"),
            new SkuDetails("vip_month", SkuType.SUBS, "$9.99", "USD"),
    };

    // Kept purchases by purchase token; each value is {type, originalJson, signature}.
    private static final Map<String, String[]> kept = new LinkedHashMap<>();
    private static boolean nextPurchasePaid = false;
    private static int orderCounter = 0;
    private static final Random random = new Random();

    // Test hook: the next billing flow of a catalogue item ends as a paid purchase.
    public static synchronized void makeNextPurchasePaid() {
        nextPurchasePaid = true;
    }

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, while Play Billing's build() rejects a null context.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        /**
         * Only returns the builder, while Play Billing's build() throws unless pending purchases
         * were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            // Builds even with no listener, where Play Billing's build() throws; launchBillingFlow
            // then drops its outcome.
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // The client is ready at once and never drops, so onBillingServiceDisconnected is never
        // called, unlike a real service connection that can be lost.
        ready = true;
        post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!ready) {
            post(() -> responseListener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : CATALOGUE) {
            if (details.type.equals(params.type) && params.skus.contains(details.sku)) {
                found.add(details);
            }
        }
        post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        SkuDetails details = params == null || params.skuDetails == null ? null : findInCatalogue(params.skuDetails.sku);
        if (details == null) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase.");
        }
        boolean paid;
        synchronized (BillingClient.class) {
            paid = nextPurchasePaid;
            nextPurchasePaid = false;
        }
        if (paid) {
            Purchase purchase = makePurchase(details);
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            post(() -> {
                if (listener != null) {
                    listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases);
                }
            });
        } else {
            post(() -> {
                if (listener != null) {
                    listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled the purchase."), null);
                }
            });
        }
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        if (!ready) {
            post(() -> responseListener.onPurchaseHistoryResponse(disconnected(), null));
            return;
        }
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        synchronized (BillingClient.class) {
            // Only purchases not yet consumed or acknowledged appear here, while Play Billing's
            // history also lists the latest purchase of each sku once consumed.
            for (String[] entry : kept.values()) {
                if (entry[0].equals(skuType)) {
                    records.add(new PurchaseHistoryRecord(entry[1], entry[2]));
                }
            }
        }
        post(() -> responseListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), records));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.purchaseToken;
        BillingResult answer = ready ? removeKept(token) : disconnected();
        post(() -> responseListener.onConsumeResponse(answer, token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        // Acknowledging removes the purchase from the kept store, so it no longer shows in
        // history, while in Play Billing an acknowledged purchase stays owned.
        BillingResult answer = ready ? removeKept(params.purchaseToken) : disconnected();
        post(() -> responseListener.onAcknowledgePurchaseResponse(answer));
    }

    private static BillingResult removeKept(String token) {
        synchronized (BillingClient.class) {
            if (token != null && kept.remove(token) != null) {
                return result(BillingResponseCode.OK, "");
            }
        }
        return result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned: unknown purchase token.");
    }

    private static Purchase makePurchase(SkuDetails details) {
        String json;
        synchronized (BillingClient.class) {
            orderCounter++;
            try {
                JSONObject object = new JSONObject();
                object.put("orderId", "GPA." + orderCounter + "-" + (10000 + random.nextInt(90000)));
                object.put("productId", details.sku);
                object.put("purchaseToken", UUID.randomUUID().toString());
                object.put("purchaseState", Purchase.PurchaseState.PURCHASED);
                object.put("acknowledged", false);
                object.put("type", details.type);
                json = object.toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            // This is a plain hash, not an RSA signature, so checking it against an app's Play
            // public key fails.
            String signature = sign(json);
            try {
                Purchase purchase = new Purchase(json, signature);
                kept.put(purchase.getPurchaseToken(), new String[] {details.type, json, signature});
                return purchase;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // Base64 (no line breaks) of SHA-256 over the json's UTF-8 bytes.
    private static String sign(String json) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Base64.getEncoder().encodeToString(digest.digest(json.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SkuDetails findInCatalogue(String sku) {
        for (SkuDetails details : CATALOGUE) {
            if (details.sku.equals(sku)) {
                return details;
            }
        }
        return null;
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected.");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
