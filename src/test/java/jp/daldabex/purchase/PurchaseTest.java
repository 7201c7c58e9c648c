/*
 * Drives the purchase fragment under Robolectric and checks the ordered engine calls that
 * AppLaunch.engine() returns for each billing outcome. Each test starts with two products
 * registered and a fresh TestStore. Most tests put that store into the fragment's mHelper before
 * acting, so the store's set responses decide the outcome. Clearing the log empties the engine
 * list, so each assertion sees only the calls made after it.
 */
package jp.daldabex.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.util.IabHelper;
import com.android.vending.util.TestStore;

import java.util.List;

import jp.daldabex.ActivityGroupActivity;
import jp.daldabex.AppLaunch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private ActivityGroupActivity activity;
    private PurchaseFragment purchase;
    private TestStore store;

    @Before
    public void launch() throws Exception {
        activity = AppLaunch.launch();
        purchase = AppLaunch.fragment(activity, "PurchaseFragment");
        // The third argument is the price the engine later gets: buying index 1 reports 480 for
        // gem_b.
        purchase.setProduct("gem_a", 10, 120);
        purchase.setProduct("gem_b", 50, 480);
        store = new TestStore(activity);
        ShadowLog.clear();
    }

    @Test
    public void catalogueReachesTheEngine() throws Exception {
        // With the helper the fragment made itself, the catalogue reaches the engine empty: only
        // the start and end calls.
        assertTrue(purchase.execute("getInventry", 0));
        assertEquals(List.of("initializeInventryData()", "getInventryEnd()"), AppLaunch.engine());

        ShadowLog.clear();
        store.describe("gem_a", "Gems", "¥120");
        store.describe("gem_b", "Many gems", "¥480");
        // Once the store describes both products, each one is passed to the engine between the
        // same two calls.
        purchase.mHelper = store;
        purchase.execute("getInventry", 0);
        assertEquals(List.of("initializeInventryData()",
                "addInventryData(gem_a, Gems, Gems pack, ¥120, false, 120000000, JPY)",
                "addInventryData(gem_b, Many gems, Many gems pack, ¥480, true, 120000000, JPY)",
                "getInventryEnd()"), AppLaunch.engine());
    }

    @Test
    public void failedSetupIsReportedAsAPurchaseError() {
        store.setupResponse = IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        purchase.mHelper = store;
        purchase.execute("getInventry", 0);
        // The setup response code, 3 here, is passed through unchanged in the error call.
        assertEquals(List.of("purchaseError(3)"), AppLaunch.engine());
    }

    @Test
    public void buyingFromTheStandInEndsCancelled() {
        purchase.execute("getInventry", 0);
        ShadowLog.clear();
        assertTrue(purchase.execute("buy", 1));
        assertEquals(List.of("purchaseCancel()"), AppLaunch.engine());
        assertEquals("", activity.getSharedPreferences("remain_product_receipt", Activity.MODE_PRIVATE).getString("receipt_data", ""));
    }

    @Test
    public void boughtItemIsConsumedAndItsReceiptSavedAndSent() throws Exception {
        purchase.mHelper = store;
        purchase.execute("getInventry", 0);
        // The payload set here must reach the store's purchase call and come back in the receipt
        // sent to the game server.
        purchase.SetPayLoad("user-42");
        ShadowLog.clear();
        purchase.execute("buy", 1);

        assertEquals("user-42", store.payload);
        assertEquals(List.of("gem_b"), store.consumed);
        // The test relies on store.purchase building the same JSON the store reported for this sku
        // and payload.
        String json = store.purchase("gem_b", "user-42").getOriginalJson();
        assertEquals(List.of("sendReceiptToGameserver(" + json + ", GPA.gem_b, 480, signature-gem_b, user-42)",
                "purchaseSuccessful()"), AppLaunch.engine());
        // The receipt stays saved after it is sent, so checkReceipts can send it again as a
        // remaining receipt until deleteReceipt removes it.
        assertEquals(json, activity.getSharedPreferences("remain_product_receipt", Activity.MODE_PRIVATE).getString("receipt_data", ""));

        ShadowLog.clear();
        purchase.checkReceipts();
        assertEquals(List.of("sendRemainReceiptToGameserver(" + json + ", GPA.gem_b, 480, signature-gem_b, user-42)"), AppLaunch.engine());
        ShadowLog.clear();
        purchase.execute("deleteReceipt", 0);
        purchase.execute("checkReceipt", 0);
        assertEquals(List.of("checkReceiptEnd()"), AppLaunch.engine());
    }

    @Test
    public void alreadyOwnedIsToldOnce() {
        store.purchaseResponse = IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
        purchase.mHelper = store;
        purchase.execute("buy", 0);
        assertEquals(List.of("purchaseOwnedError()"), AppLaunch.engine());
        // An already-owned reply gives one owned-error call and consumes nothing.
        assertTrue(store.consumed.isEmpty());
    }

    @Test
    public void ownedPurchaseFoundByTheInventoryWaitsAndIsConsumed() throws Exception {
        store.own("gem_a");
        purchase.mHelper = store;
        purchase.execute("getInventry", 0);
        String json = store.purchase("gem_a", "earlier").getOriginalJson();
        // A purchase the inventory already holds is announced first with purchaseWait, then
        // consumed and sent like a new purchase with its old payload.
        assertEquals("purchaseWait(" + json + ", signature-gem_a, earlier)", AppLaunch.engine().get(0));
        assertEquals(List.of("gem_a"), store.consumed);
        assertTrue(AppLaunch.engine().contains("sendReceiptToGameserver(" + json + ", GPA.gem_a, 120, signature-gem_a, earlier)"));
    }

    @Test
    public void helperCallsAndUnknownActions() throws Exception {
        purchase.SetEncodePublicKey("MIIBIjANBgkq");
        assertFalse(purchase.IsSupported());
        // After this call, mHelper carries the key, which is read back by reflection.
        assertEquals("MIIBIjANBgkq", AppLaunch.field(purchase.mHelper, "signatureBase64"));

        assertFalse(purchase.execute("refund", 0));
        PurchaseFragment.onIabResponseString(0, null, "sig", null);
        // Null data and payload reach the engine as empty strings.
        assertEquals(List.of("purchaseData(0, , sig, )"), AppLaunch.engine());

        purchase.mHelper = store;
        activity.onActivityResult(PurchaseFragment.RC_REQUEST, Activity.RESULT_OK, new Intent());
        // The activity hands billing results on to mHelper with the request and result codes
        // unchanged.
        assertEquals(PurchaseFragment.RC_REQUEST + "/" + Activity.RESULT_OK, store.activityResult);

        purchase.execute("clearProducts", 0);
        assertNull(purchase.mHelper);
        ShadowLog.clear();
        purchase.execute("getInventry", 0);
        // Once clearProducts has set the helper to null, a new inventory request sends no product.
        assertFalse(AppLaunch.engine().toString().contains("addInventryData"));
    }
}
