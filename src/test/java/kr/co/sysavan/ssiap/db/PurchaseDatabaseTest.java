/*
 * Checks PurchaseDatabase on its own: insertOrder stores one row per order id and returns that
 * product's count of purchased orders, getPurchasedItemList rebuilds per-product quantities from
 * those rows, and deleteOrder and deleteAll remove them again. Only PURCHASED orders count toward
 * a quantity or appear in the history list.
 */
package kr.co.sysavan.ssiap.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.ssiap.billing.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseDatabaseTest {

    /**
     * Maps product id to quantity so the whole table can be compared with a single Map.of.
     */
    private static Map<String, Integer> quantities(PurchaseDatabase db) {
        Map<String, Integer> map = new HashMap<>();
        for (PurchaseManager.PurchasedStoreItem item : db.getPurchasedItemList()) {
            map.put(item.getProductId(), item.getQuantity());
        }
        return map;
    }

    @Test
    public void keepsOrdersAndRebuildsQuantitiesFromPurchasedOnes() {
        PurchaseDatabase db = new PurchaseDatabase(RuntimeEnvironment.getApplication());
        assertEquals(1, db.insertOrder("o1", "p1", Consts.PurchaseState.PURCHASED, 1L, "dev", "{\"orderId\":\"o1\"}", "sig1"));
        assertEquals(2, db.insertOrder("o2", "p1", Consts.PurchaseState.PURCHASED, 2L, "", "{}", ""));
        // A canceled order is stored but leaves p1's count at 2.
        assertEquals(2, db.insertOrder("o3", "p1", Consts.PurchaseState.CANCELED, 3L, "", "{}", ""));
        // the same order again replaces its row
        assertEquals(2, db.insertOrder("o2", "p1", Consts.PurchaseState.PURCHASED, 2L, "", "{}", ""));
        // p2 has only a refunded order, so its count is 0.
        assertEquals(0, db.insertOrder("o4", "p2", Consts.PurchaseState.REFUNDED, 4L, "", "{}", ""));

        // p2 is absent from the list entirely rather than listed with zero.
        assertEquals(Map.of("p1", 2), quantities(db));
        // History holds the two purchased orders, o1 and o2; the canceled and refunded ones are
        // left out.
        assertEquals(2, db.getPurchasedHistoryList().size());
        PurchaseManager.PurchasedHistoryItem first = db.getPurchasedHistoryList().stream()
                .filter(h -> h.getOrderId().equals("o1")).findFirst().get();
        assertEquals("p1", first.getProductId());
        assertEquals("dev", first.getDeveloperPayload());
        assertEquals("{\"orderId\":\"o1\"}", first.getPurchaseData());
        assertEquals("sig1", first.getSignature());

        // Deleting an order lowers the rebuilt quantity by one, and at zero the product drops out
        // of the list.
        db.deleteOrder("o1", "p1");
        assertEquals(Map.of("p1", 1), quantities(db));
        db.deleteOrder("o2", "p1");
        assertTrue(quantities(db).isEmpty());
        db.deleteAll();
        assertTrue(db.getPurchasedHistoryList().isEmpty());
    }
}
