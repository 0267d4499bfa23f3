/*
 * Drives the SDK's pay flow and product queries against the Billing library's BillingClient and
 * StandInServer. pay creates a server order, starts the store purchase, has a paid purchase
 * validated, and reports the outcome to PayCallback, which records "success <json>" or "failed
 * <code> <msg>" in payEvents. BillingClient.makeNextPurchasePaid decides whether the next purchase
 * completes; an unpaid one ends in onFailed with code 0. Helpers open their own BillingClient to
 * read purchase history and to buy outside the game, and read order_info2 through DBManager. This
 * lets tests check consumption, acknowledgement and kept orders from outside the SDK. Several
 * tests advance the main looper so delayed work runs.
 */
package com.brinefen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.data.PayInfo;
import com.brinefen.sdk.imp.middle.manager.DBManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

public class PayTest extends SdkTestBase {
    private final List<String> payEvents = new ArrayList<String>();
    private final PayCallback payCallback = new PayCallback() {
        public void onSuccess(String data) { payEvents.add("success " + data); }
        public void onFailed(int code, String msg) { payEvents.add("failed " + code + " " + msg); }
    };

    /**
     * Every field is filled so unpaidPayCreatesTheOrderAndFailsWithZero can check each one on
     * createOrder. cpOrderId uses nanoTime, so each order can be told apart by it.
     */
    private PayInfo payInfo(String productId) {
        PayInfo info = new PayInfo();
        info.setProductId(productId);
        info.setProductName("Gems " + productId);
        info.setAmount("0.99");
        info.setCpOrderId("cp" + System.nanoTime());
        info.setExtraParam("extra");
        info.setRoleId("r7");
        info.setRoleName("Hero");
        info.setRoleLevel(12);
        info.setServerId("s1");
        info.setServerName("North");
        return info;
    }

    private String pay(PayInfo info) throws Exception {
        // The event count is taken before pay, so the wait needs an event caused by this call.
        final int before = payEvents.size();
        sdk.pay(game, info, payCallback);
        await(new Callable<Boolean>() {
            public Boolean call() { return payEvents.size() > before; }
        });
        return last(payEvents);
    }

    private String paid(String productId) throws Exception {
        return paid(payInfo(productId));
    }

    private String paid(PayInfo info) throws Exception {
        // The purchase must be marked as paid before pay starts it. substring(8) drops the
        // "success " prefix and leaves the JSON.
        BillingClient.makeNextPurchasePaid();
        String event = pay(info);
        assertTrue(event, event.startsWith("success "));
        return event.substring(8);
    }

    /** The store's kept purchases of a type, as their original json. */
    private String history(String type) {
        final List<String> found = new ArrayList<String>();
        // The history answer arrives through a callback on the main looper. Idling that looper
        // runs it before found is read. The list's toString is returned so tests can look for a
        // purchase token with contains.
        store().queryPurchaseHistoryAsync(type, (result, records) -> {
            for (PurchaseHistoryRecord record : records) found.add(record.getOriginalJson());
        });
        shadowOf(Looper.getMainLooper()).idle();
        return found.toString();
    }

    private BillingClient store() {
        return store((r, p) -> { });
    }

    private BillingClient store(PurchasesUpdatedListener listener) {
        // A separate client with its own listener. Purchases made through it, as in
        // buyOutsideTheGame, reach that listener and not the SDK's PayCallback.
        BillingClient client = BillingClient.newBuilder(game).setListener(listener).build();
        client.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult result) { }
            public void onBillingServiceDisconnected() { }
        });
        return client;
    }

    private List<HashMap<String, String>> orderRows() {
        DBManager db = new DBManager(game);
        // Every row of order_info2 is read. The database is closed in finally even when the query
        // throws.
        try {
            return db.querySQLite("select * from order_info2", null);
        } finally {
            db.close();
        }
    }

    /** An unpaid purchase: the order carries the PayInfo, the store's answer is onFailed(0). */
    @Test
    public void unpaidPayCreatesTheOrderAndFailsWithZero() throws Exception {
        signInAsGuest();
        PayInfo info = payInfo("1001");
        // Unpaid gives code 0. The createOrder request still carries every PayInfo field, with
        // roleLevel 12 sent as level "12", and exactly one event is reported.
        assertTrue(pay(info).startsWith("failed 0 "));
        Map<String, String> order = StandInServer.lastRequest("pay/createOrder");
        assertEquals("1001", order.get("goodsId"));
        assertEquals("Gems 1001", order.get("goodsName"));
        assertEquals("0.99", order.get("amount"));
        assertEquals(info.getCpOrderId(), order.get("cpOrderId"));
        assertEquals("extra", order.get("extraParam"));
        assertEquals("r7", order.get("roleId"));
        assertEquals("Hero", order.get("roleName"));
        assertEquals("12", order.get("level"));
        assertEquals("s1", order.get("serverId"));
        assertEquals("North", order.get("serverName"));
        assertEquals(1, payEvents.size());
    }

    /** Without a server mapping the game's productId is the store's SKU. */
    @Test
    public void unmappedProductIdIsBoughtAsItsOwnSku() throws Exception {
        signInAsGuest();
        assertEquals("gems_500", new JSONObject(paid("gems_500")).getString("productId"));
    }

    /** A second pay within 500 ms is dropped; a later one goes ahead and a createOrder refusal reaches onFailed. */
    @Test
    public void debounceAndCreateOrderRefusal() throws Exception {
        signInAsGuest();
        int orders = StandInServer.requests("pay/createOrder").size();
        // Two pays back to back create one order. The second one, an empty product id, is dropped,
        // so the only event is the first pay's failure.
        sdk.pay(game, payInfo("1001"), payCallback);
        sdk.pay(game, payInfo(""), payCallback);
        await(() -> payEvents.size() > 0);
        assertEquals(orders + 1, StandInServer.requests("pay/createOrder").size());
        assertTrue(last(payEvents).startsWith("failed 0 "));
        // 520 ms is past the 500 ms window, so this pay goes ahead. The server refuses its empty
        // product id with 2001 "unknown goods".
        Thread.sleep(520);
        assertEquals("failed 2001 unknown goods", pay(payInfo("")));
        assertEquals(orders + 2, StandInServer.requests("pay/createOrder").size());
    }

    /** A paid INAPP purchase is validated, reported, removed from order_info2 and consumed about 2 s later. */
    @Test
    public void paidPurchaseIsValidatedReportedAndConsumed() throws Exception {
        signInAsGuest();
        PayInfo info = payInfo("1001");
        JSONObject data = new JSONObject(paid(info));
        // The server maps game product 1001 to the SKU gems_100. The reported data carries the
        // game's cpOrderId, and signtureData equals originalJson. The validation request sends the
        // same signature and data.
        assertEquals("gems_100", data.getString("productId"));
        assertEquals(info.getCpOrderId(), data.getString("cpOrderId"));
        assertEquals(data.getString("originalJson"), data.getString("signtureData"));
        Map<String, String> validate = StandInServer.lastRequest("pay/google/validate");
        assertEquals(data.getString("signture"), validate.get("signture"));
        assertEquals(data.getString("originalJson"), validate.get("signtureData"));
        // A validated order leaves no row in order_info2, and a normal SKU reports no promotional
        // package.
        assertTrue(orderRows().isEmpty());
        assertTrue(promotions.isEmpty());

        // After payment, one purchase event is expected in each analytics log, with the product
        // name, USD and 0.99.
        assertTrue(logs("FirebaseStandIn").contains("logEvent purchase {content=Gems 1001, currency=USD, value=0.99}"));
        assertTrue(logs("FacebookStandIn").contains("logPurchase 0.99 USD"));
        assertTrue(logs("AppsFlyerStandIn").toString(), logs("AppsFlyerStandIn").contains("logEvent af_purchase {af_content_id=1001, af_currency=USD, af_quantity=1, af_revenue=0.99, af_validated=true}"));

        // The purchase token is parsed from originalJson. It is still in history after 1 s and
        // gone after 3 s in all, which shows the INAPP purchase is consumed about 2 s after
        // success.
        String token = new Purchase(data.getString("originalJson"), "").getPurchaseToken();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(history(BillingClient.SkuType.INAPP).contains(token));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(history(BillingClient.SkuType.INAPP).contains(token));
    }

    /** A game goods type other than 1 is bought as SUBS and the subscription is acknowledged. */
    @Test
    public void subscriptionIsBoughtAsSubsAndAcknowledged() throws Exception {
        signInAsGuest();
        // Game product 1003 maps to the SUBS SKU vip_month. The check reads the token's absence
        // from SUBS history as the acknowledgement.
        JSONObject data = new JSONObject(paid("1003"));
        assertEquals("vip_month", data.getString("productId"));
        String token = new Purchase(data.getString("originalJson"), "").getPurchaseToken();
        assertFalse(history(BillingClient.SkuType.SUBS).contains(token));
    }

    /** A purchase of a promotional SKU reaches onPromotionalPackages. */
    @Test
    public void promotionalPackageReachesTheInitCallback() throws Exception {
        signInAsGuest();
        paid("1004");
        // promotions holds one list containing starter_pack.
        assertEquals(Arrays.asList(new ArrayList<String>(Arrays.asList("starter_pack"))), promotions);
    }

    /** A refused validation keeps the stored order, which the next start re-validates; left purchases are consumed or acknowledged. */
    @Test
    public void refusedOrderIsKeptAndRecoveredAfterRestart() throws Exception {
        signInAsGuest();
        BillingClient.makeNextPurchasePaid();
        sdk.pay(game, payInfo("1001"), payCallback);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The main looper runs one task at a time, for up to 10 s, until the pay log shows
        // "createOrder success". This stops after the order exists but before validation.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !logs("yofi_pay").toString().contains("createOrder success"); ) {
            if (looper.isIdle()) Thread.sleep(50); else looper.runOneTask();
        }
        String event;
        try {
            // Remapping 1001 to gems_500 makes validation of the gems_100 purchase fail with 2002.
            // The finally block restores the mapping so later validation and tests see gems_100.
            StandInServer.setting("goods.1001", "gems_500");
            await(() -> payEvents.size() > 0);
            event = last(payEvents);
        } finally {
            StandInServer.setting("goods.1001", "gems_100");
        }
        assertTrue(event, event.startsWith("failed 2002 "));
        assertFalse(string(game, "error_code_2002").isEmpty());
        // 12 is the length of "failed 2002 "; what follows is the purchase JSON.
        JSONObject data = new JSONObject(event.substring(12));
        List<HashMap<String, String>> rows = orderRows();
        // The refused order stays in order_info2 as one row with its SKU, original JSON and
        // signature.
        assertEquals(1, rows.size());
        assertEquals("gems_100", rows.get(0).get("sku"));
        assertEquals(data.getString("originalJson"), rows.get(0).get("original_json"));
        assertEquals(data.getString("signture"), rows.get(0).get("signature"));
        String token = new Purchase(data.getString("originalJson"), "").getPurchaseToken();
        // A subscription bought outside the game is also left unacknowledged, so the restart must
        // handle it too.
        Purchase subscription = buyOutsideTheGame("vip_month");

        int validations = StandInServer.requests("pay/google/validate").size();
        // A new YoFiSdkImp, reloaded from SDKLoader and initialized again, models the next start.
        // Initialization returns 0 and then re-validates the kept order until order_info2 is
        // empty.
        new YoFiSdkImp();
        sdk = SDKLoader.instance().getSDK();
        assertEquals(0, initialize());
        await(() -> orderRows().isEmpty());
        // The first validation after the restart sends the kept row's order_id and original JSON.
        // Afterwards both left purchases are gone from history.
        Map<String, String> validate = StandInServer.requests("pay/google/validate").get(validations);
        assertEquals(rows.get(0).get("order_id"), validate.get("orderId"));
        assertEquals(data.getString("originalJson"), validate.get("signtureData"));
        assertFalse(history(BillingClient.SkuType.INAPP).contains(token));
        assertFalse(history(BillingClient.SkuType.SUBS).contains(subscription.getPurchaseToken()));
    }

    private Purchase buyOutsideTheGame(String sku) throws Exception {
        final List<Purchase> bought = new ArrayList<Purchase>();
        final List<SkuDetails> details = new ArrayList<SkuDetails>();
        BillingClient client = store((r, p) -> bought.addAll(p));
        // SKU details must be loaded before launchBillingFlow can take them, so the looper is
        // idled between the query, the paid launch and reading the purchase.
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(Arrays.asList(sku)).setType(BillingClient.SkuType.SUBS).build(),
                (r, list) -> details.addAll(list));
        shadowOf(Looper.getMainLooper()).idle();
        BillingClient.makeNextPurchasePaid();
        client.launchBillingFlow(game, BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build());
        shadowOf(Looper.getMainLooper()).idle();
        return bought.get(0);
    }

    /** After a cancelled pay, the next paid purchase of that product is validated against its own order. */
    @Test
    public void retryAfterCancelValidatesTheNewOrder() throws Exception {
        signInAsGuest();
        // Three rounds of a cancelled pay followed by a paid one. The paid data carries the new
        // PayInfo's cpOrderId, never the cancelled order's. Each sleep clears the 500 ms window.
        for (int i = 0; i < 3; i++) {
            assertTrue(pay(payInfo("1001")).startsWith("failed 0 "));
            Thread.sleep(520);
            PayInfo info = payInfo("1001");
            assertEquals(info.getCpOrderId(), new JSONObject(paid(info)).getString("cpOrderId"));
            Thread.sleep(520);
        }
    }

    /** Product list with the game's ids and amounts, and the store's currency. */
    @Test
    public void productListAndCurrency() throws Exception {
        // Only initialize is called, with no sign-in. The list keeps the game's ids in request
        // order, with the store's formatted price, the bare amount and the currency code.
        initialize();
        final List<String> answers = new ArrayList<String>();
        sdk.querySkuDetailsAsync(game, new ArrayList<String>(Arrays.asList("1001", "1004")), answers::add);
        await(() -> answers.size() > 0);
        JSONArray list = new JSONArray(answers.get(0));
        assertEquals(2, list.length());
        JSONObject first = list.getJSONObject(0);
        assertEquals("1001", first.getString("productId"));
        assertEquals("$0.99", first.getString("price"));
        assertEquals("0.99", first.getString("priceAmount"));
        assertEquals("USD", first.getString("currencyCode"));
        assertEquals("1004", list.getJSONObject(1).getString("productId"));
        assertEquals("1.99", list.getJSONObject(1).getString("priceAmount"));
        // The currency query for a game product answers "success USD".
        sdk.getCurrencyCode(game, "1002", flash(answers));
        await(() -> answers.size() > 1);
        assertEquals("success USD", answers.get(1));
    }

    /** A server failure gives "[]" for the product list and onFailed(1) for the currency. */
    @Test
    public void serverFailureGivesEmptyListAndFailedCurrency() throws Exception {
        initialize();
        final List<String> answers = new ArrayList<String>();
        // A different appKey makes the server fail. The product list then answers "[]" and the
        // currency query answers "failed 1". The finally block restores the key.
        StandInServer.setting("appKey", "another-key");
        try {
            sdk.querySkuDetailsAsync(game, new ArrayList<String>(Arrays.asList("1001")), answers::add);
            sdk.getCurrencyCode(game, "1001", flash(answers));
            await(() -> answers.size() > 1);
        } finally {
            StandInServer.setting("appKey", "example-app-key");
        }
        assertTrue(answers.toString(), answers.contains("[]"));
        assertTrue(answers.toString(), answers.contains("failed 1"));
    }
}
