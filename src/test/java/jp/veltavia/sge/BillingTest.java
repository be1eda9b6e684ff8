/*
 * Runs Billing against the test billing client, with TestStore deciding which products exist and
 * whether the next purchase is paid. setUp gets a Billing for the handle and waits for the setup
 * line before any request is made. Each test then waits for engine lines with awaitEngine, because
 * the client answers asynchronously.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.TestStore;

import org.junit.Test;

public class BillingTest extends EngineTest {
    /**
     * The low word 0x29 is 41 and the high word is 3, so the engine lines start with '41 3'.
     */
    private static final long HANDLE = 0x0000000300000029L;   // "41 3"

    private Billing setUp() {
        Billing billing = sge.getBillingInstance(HANDLE);
        billing.setup("key");
        awaitEngine("IABA 41 3 1 bytes=null");
        return billing;
    }

    @Test
    public void setupReportsNoOwnedItemsAndProductDetailsForHeldIds() {
        TestStore.addProduct("gem10", "120 JPY", "Gems", "Ten gems");
        Billing billing = setUp();
        // The billing request code goes to Billing, which leaves the result to the activity.
        activity.onActivityResult(10001, Activity.RESULT_OK, new Intent());
        // The unknown id is left out of the details line; with only unknown ids, the line carries
        // no product at all.
        billing.startProductDetails(new String[]{"gem10", "unknown"});
        awaitEngine("IASA 41 3 3 | gem10 | inapp | 120 JPY | Gems | Ten gems");
        clearEngine();
        billing.startProductDetails(new String[]{"unknown"});
        awaitEngine("IASA 41 3 3");
    }

    @Test
    public void unpaidPurchaseIsCancelledAndPaidOneIsAcknowledgedAndConsumed() {
        TestStore.addProduct("coin", "100 JPY", "Coin", "One coin");
        Billing billing = setUp();
        billing.startProductDetails(new String[]{"coin"});
        awaitEngine("IASA 41 3 3 | coin | inapp | 100 JPY | Coin | One coin");

        billing.startPurchase("coin", "key");
        // Without payNextPurchase, the purchase ends with code 4 and USER_CANCELED.
        awaitEngine("IABA 41 3 4 " + BillingClient.BillingResponseCode.USER_CANCELED + " bytes=null");

        TestStore.payNextPurchase();
        billing.startPurchase("coin", "key");
        await("no purchase reported", () -> engine().stream().anyMatch(l -> l.startsWith("IASA 41 3 5 1 ") && l.contains("| coin |")));
        // idle runs pending main-looper work before the acknowledgement is checked.
        idle();
        assertTrue(TestStore.acknowledged("coin"));

        // An id never bought returns false at once. An owned one returns true and later reports 7.
        // Consuming it again still returns true but reports 6 with ITEM_NOT_OWNED.
        assertFalse(billing.startConsume("never-bought"));
        assertTrue(billing.startConsume("coin"));
        awaitEngine("IABA 41 3 7 bytes=null");
        assertTrue(billing.startConsume("coin"));
        awaitEngine("IABA 41 3 6 " + BillingClient.BillingResponseCode.ITEM_NOT_OWNED + " bytes=null");
    }
}
