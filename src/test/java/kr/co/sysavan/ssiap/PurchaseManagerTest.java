/*
 * Drives PurchaseManager under Robolectric the way an app would: init opens the purchase database,
 * items are registered, and a purchase or restore request starts the GoogleStoreV3 activity, which
 * each test then runs itself. In this environment the store never completes a sale, so every flow
 * is checked to end with the system-error message and nothing recorded as bought. setUp sets the
 * static Settings before each test, and tearDown calls cleanup, because PurchaseManager is a
 * singleton whose state would otherwise leak into the next test. Started activities and dialogs
 * are read back through Robolectric shadows.
 */
package kr.co.sysavan.ssiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.co.sysavan.ssiap.billing.Consts;
import kr.co.sysavan.ssiap.db.PurchaseDatabase;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The store path as the app drives it; the Play billing service is absent here. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {
    private Application app;
    private Activity screen;
    /**
     * Callback names in the order they fire: the listener set in startApp adds "restored" and the
     * restore test adds result names, so an empty list proves no callback ran.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With confirmation on, purchase shows a confirmation dialog before any store activity
        // starts; one test turns it off to reach the store directly.
        PurchaseManager.Settings.confirmPurchase = true;
        PurchaseManager.Settings.base64PublicKey = "";
    }

    @After
    public void tearDown() {
        // Clears the singleton so the next test's init starts from nothing.
        PurchaseManager.cleanup();
    }

    /**
     * Order matters: init must come before getInstance, and clearItems drops anything registered
     * earlier so that app.book1 is the only item.
     */
    private void startApp() {
        PurchaseManager.init(app, PurchaseManager.StoreType.GoogleStoreV3);
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The restore listener records "restored", so the purchase test can show that it never
        // fired.
        PurchaseManager.getInstance().setListener(() -> events.add("restored"));
        PurchaseManager.getInstance().clearItems();
        PurchaseManager.getInstance().addItem(new PurchaseManager.ProductItem("app.book1", "prefix_store_1", "Book 1", "1,200", PurchaseManager.ItemType.SINGLE_PERMANENCY_ITEM));
    }

    /** Runs the store activity that PurchaseManager started, as Android would. */
    private GoogleStoreV3 runStartedStore(String request) {
        // getNextStartedActivity consumes the intent, so each call sees the next start; the extra
        // named request tells the store activity which operation to run.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(GoogleStoreV3.class.getName(), intent.getComponent().getClassName());
        assertEquals(request, intent.getStringExtra("request"));
        GoogleStoreV3 store = Robolectric.buildActivity(GoogleStoreV3.class, intent).setup().get();
        // Idling the main looper lets the store's posted work run, so its finish call and error
        // dialog are in place when the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
        return store;
    }

    private String latestMessage() {
        // The message of the most recently shown alert dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void initOpensTheStoreDatabaseAndSavesItsReceipts() throws Exception {
        // A row stored before init; the last two insertOrder arguments are the purchase JSON and
        // its signature, which init must copy into the receipt list.
        new PurchaseDatabase(app).insertOrder("order1", "prefix_store_1", Consts.PurchaseState.PURCHASED, 1L, "", "{\"orderId\":\"order1\"}", "c2ln");

        PurchaseManager.init(app, PurchaseManager.StoreType.GoogleStoreV3);

        assertEquals(PurchaseManager.StoreType.GoogleStoreV3, PurchaseManager.getInstance().getStoreType());
        assertEquals(Collections.singleton("prefix_store_1"), PurchaseManager.getInstance().getPurchasedIds());
        // init publishes receipts as a JSON array in the ssiap_catalog preferences under the IAB
        // v3 key, each entry pairing INAPP_PURCHASE_DATA with INAPP_DATA_SIGNATURE.
        JSONArray receipts = new JSONArray(app.getSharedPreferences("ssiap_catalog", Context.MODE_PRIVATE)
                .getString(StoreImplMain.RECEIPT_TYPE_GOOGLEPLAY_IAB_V3, "[]"));
        assertEquals(1, receipts.length());
        assertEquals("c2ln", receipts.getJSONObject(0).getString("INAPP_DATA_SIGNATURE"));
        assertEquals("{\"orderId\":\"order1\"}", receipts.getJSONObject(0).getString("INAPP_PURCHASE_DATA"));
    }

    @Test
    public void registeredItemsDecideWhatCanBeBoughtAndWhatIsPending() {
        startApp();
        PurchaseManager manager = PurchaseManager.getInstance();
        // A countable item alongside the permanent book registered by startApp.
        manager.addItem(new PurchaseManager.ProductItem("app.coins", "prefix_store_9", "Coins", "100", PurchaseManager.ItemType.COUNTABLE_ITEM));
        manager.getDatabase().insertOrder("o1", "prefix_store_1", Consts.PurchaseState.PURCHASED, 1L, "", "{}", "s");
        manager.getDatabase().insertOrder("o2", "prefix_store_9", Consts.PurchaseState.PURCHASED, 1L, "", "{}", "s");

        // Only the countable item's order is pending: with o1 for the permanent book and o2 for
        // the coins both stored, the list holds just o2.
        assertEquals(1, manager.getPendingList().size());
        assertEquals("o2", manager.getPendingList().get(0).getHistoryItem().getOrderId());

        // With no registered items nothing is pending, and purchase refuses an unknown id with
        // IllegalStateException before any activity starts.
        manager.clearItems();
        assertEquals(0, manager.getPendingList().size());
        try {
            manager.purchase("app.book1");
            throw new AssertionError("an unregistered item was sold");
        } catch (IllegalStateException expected) {
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void priceQueryEndsUnavailable() {
        startApp();
        final List<Object> answers = new ArrayList<>();
        // The price query is answered through the callback once the main looper runs.
        PurchaseManager.getInstance().queryStoreItemInfo(screen, Collections.singletonList("prefix_store_1"),
                (success, infos) -> {
                    answers.add(success);
                    answers.add(infos);
                });
        shadowOf(Looper.getMainLooper()).idle();

        // The callback reports failure with null info rather than never being called.
        assertEquals(false, answers.get(0));
        assertNull(answers.get(1));
    }

    @Test
    public void purchaseIsConfirmedThenEndsUnpaidWithTheStoreMessage() {
        startApp();
        PurchaseManager.getInstance().purchase("app.book1");

        // The confirmation text is built from the item's title and price.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Buy Book 1 for 1,200?", latestMessage());
        // The positive click sends the request; the looper must idle before the started store
        // activity is visible.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleStoreV3 store = runStartedStore("Purchase");

        // The store activity finishes itself, the manager shows the system-error string, nothing
        // is bought and the restore listener never fires.
        assertTrue(store.isFinishing());
        assertEquals(app.getString(R.string.ssiap_error_system), latestMessage());
        assertTrue(PurchaseManager.getInstance().getPurchasedIds().isEmpty());
        assertTrue(events.isEmpty());
        // The request is over, so the next purchase may start.
        PurchaseManager.Settings.confirmPurchase = false;
        PurchaseManager.getInstance().purchase("app.book1");
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void restoreEndsUnpaidAndTheCallbackDecidesTheMessage() {
        startApp();
        // The callback receives the result and returns whether the message is shown; returning
        // true here lets the system-error dialog appear.
        PurchaseManager.getInstance().restoreAllFromMarket(result -> {
            events.add(result.name());
            return true;
        });
        runStartedStore("RestoreAllFromMarket");

        assertEquals(Collections.singletonList("ERROR_SYSTEM_ERROR"), events);
        assertEquals(app.getString(R.string.ssiap_error_system), latestMessage());
        assertTrue(PurchaseManager.getInstance().getRestoredProductIds().isEmpty());

        // Reset so the check below sees only dialogs from the second restore, whose callback
        // returns false.
        ShadowAlertDialog.reset();
        PurchaseManager.getInstance().restoreAllFromMarket(result -> false);
        runStartedStore("RestoreAllFromMarket");
        // only the store's own progress dialog came up
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }
}
