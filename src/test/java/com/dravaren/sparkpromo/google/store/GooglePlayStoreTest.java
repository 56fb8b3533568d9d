/*
 * Checks what GooglePlayStore reports to the native side by running it under Robolectric against
 * the in-memory BillingClient stub. The stub's offered and owned products are static and shared by
 * every store built in a test. Every billing answer is posted to the main looper, so each test
 * calls idle() before reading what ShadowGooglePlayStore recorded. A check made before idle() sees
 * only what the store reported inside the call itself. Expected lines embed each request's
 * returned token through its toString, and expected messages come from the string table by id.
 */
package com.dravaren.sparkpromo.google.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import java.util.List;

import ndk.ShadowGooglePlayStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import unnamed.Strings;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayStoreTest {

    private Activity m_Activity;

    @Before
    public void setUp() {
        // The stub's store is static, so without reset a purchase made in one test would still be
        // owned in the next.
        BillingClient.reset();
        BillingClient.offer("gem", "gold", "vip");
        m_Activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The constructor starts the connection, and idle() runs the posted setup, so the store is
     * connected and has reported notifyServiceReady before any request.
     */
    private GooglePlayStore connect() {
        GooglePlayStore store = new GooglePlayStore(m_Activity);
        idle();
        return store;
    }

    private static void idle() {
        // Runs the callbacks the stub has posted so far; requests made afterwards stay pending
        // until the next idle().
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> received(GooglePlayStore store) {
        // Each store has its own shadow, so two stores in one test, as in
        // consumeOfTokenNoLongerOwnedRefreshesOnce, record their lines apart.
        return ((ShadowGooglePlayStore) Shadow.extract(store)).received;
    }

    private static String last(GooglePlayStore store) {
        List<String> lines = received(store);
        // Throws IndexOutOfBoundsException when nothing has been recorded yet.
        return lines.get(lines.size() - 1);
    }

    private static String purchaseJson(String productId, String purchaseToken) throws Exception {
        // The keys are looked up by id, like every other expected string in these tests.
        return new JSONObject().put(Strings.get(1138), productId).put(Strings.get(1135), purchaseToken).toString();
    }

    /** Pays the next billing flow and buys productId through it; returns the purchase JSON. */
    private static String buy(GooglePlayStore store, String productId, String purchaseToken) throws Exception {
        String json = purchaseJson(productId, purchaseToken);
        // payNextFlow must run before purchase(), since the stub takes the waiting payment when
        // the billing flow starts; the signature is the token with sig- in front, so t1 gives
        // sig-t1.
        BillingClient.payNextFlow(productId, purchaseToken, json, "sig-" + purchaseToken);
        store.purchase(productId);
        idle();
        return json;
    }

    private static String details(String productId, int typeId) {
        // Matches the stub SkuDetails JSON, productId then type, where type is the string the
        // product was queried with.
        return "{\"productId\":\"" + productId + "\",\"type\":\"" + Strings.get(typeId) + "\"}";
    }

    @Test
    public void connectReportsServiceReady() {
        assertEquals(List.of("notifyServiceReady()"), received(connect()));
    }

    @Test
    public void productDetailsQueryEachTypeAndLeaveOutIdsNotOffered() {
        GooglePlayStore store = connect();
        // With vip set to 2, vip's expected details carry the type of id 1072 while gem keeps
        // 1073; none is not offered, so the stub returns no details for it and it is left out.
        store.setProductType("vip", 2);
        Object token = store.getProductDetails(new String[]{"gem", "vip", "none"});
        idle();
        assertEquals("notifyQuerySucceeded(" + token + ", [" + details("gem", 1073) + ", " + details("vip", 1072) + "])",
                last(store));
    }

    @Test
    public void purchaseIsCancelledUnpaidAndSucceedsPaid() throws Exception {
        GooglePlayStore store = connect();
        // No payment is waiting, so the stub answers USER_CANCELED; the first argument, recorded
        // as the token, is the product id itself.
        store.purchase("gem");
        idle();
        assertEquals("notifyPurchaseCancelled(gem, gem)", last(store));

        String json = buy(store, "gem", "t1");
        assertEquals("notifyPurchaseSucceeded(gem, gem, " + json + ", sig-t1)", last(store));
    }

    @Test
    public void purchaseDetailsOfOwnedProductSucceedAndOfOtherFail() throws Exception {
        GooglePlayStore store = connect();
        String json = buy(store, "gem", "t1");
        Object token = store.getPurchaseDetails("gem");
        idle();
        assertEquals("notifyPurchaseDetailsSucceeded(" + token + ", gem, " + json + ", sig-t1)", last(store));

        // gold was never bought, so the report is a failure with code 0 and an empty message.
        token = store.getPurchaseDetails("gold");
        idle();
        assertEquals("notifyPurchaseDetailsFailed(" + token + ", gold, 0, )", last(store));
    }

    @Test
    public void consumeReadsOwnedPurchasesAndEndsOwnership() throws Exception {
        GooglePlayStore store = connect();
        buy(store, "gem", "t1");
        // The purchase from buy() is owned, so this consume succeeds and the stub removes it; the
        // second consume then finds nothing and fails with code 6.
        store.consume("gem");
        idle();
        assertEquals("notifyConsumeSucceeded(gem, gem)", last(store));

        store.consume("gem");
        idle();
        assertEquals("notifyConsumeFailed(gem, gem, 6, " + Strings.get(1491) + ")", last(store));
    }

    @Test
    public void restoreReportsEachOwnedInAppProduct() throws Exception {
        GooglePlayStore store = connect();
        // vip is bought under the type set by setProductType, so restore reports only gem; before
        // marks where the lines of the two buys end.
        store.setProductType("vip", 2);
        buy(store, "gem", "t1");
        buy(store, "vip", "t2");
        int before = received(store).size();
        Object token = store.restoreProducts();
        idle();
        assertEquals(List.of("notifyRestoreProduct(" + token + ", gem)", "notifyRestoreSucceeded(" + token + ")"),
                received(store).subList(before, received(store).size()));
    }

    @Test
    public void pauseAndResumeLog() {
        GooglePlayStore store = connect();
        store.pause();
        store.resume();
        // The last two messages under the tag come from pause and resume, and neither sends
        // anything to the native side.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(Strings.get(1471));
        assertEquals(Strings.get(1492), logs.get(logs.size() - 2).msg);
        assertEquals(Strings.get(1493), logs.get(logs.size() - 1).msg);
        assertEquals(List.of("notifyServiceReady()"), received(store));
    }

    @Test
    public void requestsFailUntilConnectedAndOnlyDisconnectedClientReconnects() {
        // Built without idle(), so the connection is still CONNECTING when the requests below run.
        GooglePlayStore store = new GooglePlayStore(m_Activity);
        String notConnected = "6, " + Strings.get(1462) + ")";
        Object query = store.getProductDetails(new String[]{"gem"});
        Object purchaseDetails = store.getPurchaseDetails("gem");
        Object restore = store.restoreProducts();
        store.purchase("gem");
        store.consume("gold");
        idle();
        // All five failures come before notifyServiceReady, so the store reports them inside each
        // call, and only one ready line follows, so none of them starts a second connection.
        assertEquals(List.of("notifyQueryFailed(" + query + ", " + notConnected,
                "notifyPurchaseDetailsFailed(" + purchaseDetails + ", gem, " + notConnected,
                "notifyRestoreFailed(" + restore + ", " + notConnected,
                "notifyPurchaseFailed(gem, gem, " + notConnected,
                "notifyConsumeFailed(gold, gold, " + notConnected,
                "notifyServiceReady()"), received(store));

        // dropConnection marks the client built last as disconnected and posts
        // onBillingServiceDisconnected, which arrives as notifyServiceNotReady.
        BillingClient.dropConnection();
        idle();
        assertEquals("notifyServiceNotReady()", last(store));
        store.purchase("gem");
        idle();
        // Indices 0 to 4 hold the five failures, 5 the first ready line and 6 the not-ready line,
        // so 7 and 8 are the failed purchase and the ready line of the reconnection it started.
        assertEquals(List.of("notifyPurchaseFailed(gem, gem, " + notConnected, "notifyServiceReady()"),
                received(store).subList(7, 9));
    }

    @Test
    public void failedSetupIsReportedAsNotSupported() {
        BillingClient.failSetup();
        // Code 3 and the message are the stub's BILLING_UNAVAILABLE result, passed on unchanged.
        assertEquals(List.of("notifyServiceNotSupported(3, Billing is unavailable.)"), received(connect()));
    }

    @Test
    public void secondRequestOfAKindFailsWithItsOwnToken() throws Exception {
        GooglePlayStore store = connect();
        String json = buy(store, "gem", "t1");
        Object query = store.getProductDetails(new String[]{"gem"});
        // While the first request of a kind is pending, a second one fails at once under its own
        // token; purchases and consumes fail this way even for a different product.
        Object secondQuery = store.getProductDetails(new String[]{"gold"});
        assertEquals("notifyQueryFailed(" + secondQuery + ", 6, " + Strings.get(1463) + ")", last(store));
        Object purchaseDetails = store.getPurchaseDetails("gem");
        Object secondDetails = store.getPurchaseDetails("gem");
        assertEquals("notifyPurchaseDetailsFailed(" + secondDetails + ", gem, 6, " + Strings.get(1463) + ")", last(store));
        Object restore = store.restoreProducts();
        Object secondRestore = store.restoreProducts();
        assertEquals("notifyRestoreFailed(" + secondRestore + ", 6, " + Strings.get(1464) + ")", last(store));
        // buy() used up the waiting payment, so gold's purchase ends cancelled once idle() runs.
        store.purchase("gold");
        store.purchase("vip");
        assertEquals("notifyPurchaseFailed(vip, vip, 6, " + Strings.get(1469) + ")", last(store));
        store.consume("gem");
        store.consume("vip");
        assertEquals("notifyConsumeFailed(vip, vip, 6, " + Strings.get(1466) + ")", last(store));

        // The requests in flight still end under their own tokens.
        idle();
        // containsAll checks these lines regardless of their order.
        assertTrue(received(store).containsAll(List.of(
                "notifyQuerySucceeded(" + query + ", [" + details("gem", 1073) + "])",
                "notifyPurchaseDetailsSucceeded(" + purchaseDetails + ", gem, " + json + ", sig-t1)",
                "notifyRestoreSucceeded(" + restore + ")",
                "notifyPurchaseCancelled(gold, gold)",
                "notifyConsumeSucceeded(gem, gem)")));
    }

    @Test
    public void purchaseAndConsumeOfTheSameProductExcludeEachOther() {
        GooglePlayStore store = connect();
        // gem's purchase is still pending when consume is called, so consume fails at once; after
        // idle() that purchase has ended cancelled.
        store.purchase("gem");
        store.consume("gem");
        assertEquals("notifyConsumeFailed(gem, gem, 6, " + Strings.get(1467) + ")", last(store));
        idle();

        // Now the pending consume blocks the purchase of the same product in turn.
        store.consume("gem");
        store.purchase("gem");
        assertEquals("notifyPurchaseFailed(gem, gem, 6, " + Strings.get(1470) + ")", last(store));
    }

    @Test
    public void purchaseOfProductNotOfferedIsUnavailable() {
        GooglePlayStore store = connect();
        // The stub returns no details for none, and the failure carries code 4.
        store.purchase("none");
        idle();
        assertEquals("notifyPurchaseFailed(none, none, 4, " + Strings.get(1468) + ")", last(store));
    }

    @Test
    public void purchaseOfOwnedProductIsRestored() throws Exception {
        GooglePlayStore store = connect();
        buy(store, "gem", "t1");
        // The stub answers ITEM_ALREADY_OWNED for an owned product, which the store reports as
        // restored.
        store.purchase("gem");
        idle();
        assertEquals("notifyPurchaseRestored(gem, gem)", last(store));
    }

    @Test
    public void consumeOfTokenNoLongerOwnedRefreshesOnce() throws Exception {
        GooglePlayStore store = connect();
        buy(store, "gem", "t1");
        store.restoreProducts(); // caches gem with t1
        idle();
        // otherDevice shares the stub's static store, so its consume removes t1 while store still
        // holds t1 from the restore.
        GooglePlayStore otherDevice = connect();
        otherDevice.consume("gem");
        idle();

        store.consume("gem");
        idle();
        // t1 is no longer owned, so the report carries code 8, the value of the stub's
        // ITEM_NOT_OWNED.
        assertEquals("notifyConsumeFailed(gem, gem, 8, " + Strings.get(1465) + ")", last(store));

        buy(otherDevice, "gem", "t2");
        store.consume("gem");
        idle();
        // Once otherDevice owns gem again under t2, store's consume succeeds, so store no longer
        // relies on t1.
        assertEquals("notifyConsumeSucceeded(gem, gem)", last(store));
    }

    @Test
    public void purchaseJsonThatCannotBeParsedIsNotCached() {
        GooglePlayStore store = connect();
        // The stub owns this purchase anyway, so the failure below, with code 0 and an empty
        // message as for an unowned product, comes from the store keeping no entry for gem.
        BillingClient.payNextFlow("gem", "t1", "not json", "sig");
        store.purchase("gem");
        idle();
        Object token = store.getPurchaseDetails("gem");
        idle();
        assertEquals("notifyPurchaseDetailsFailed(" + token + ", gem, 0, )", last(store));
    }
}
