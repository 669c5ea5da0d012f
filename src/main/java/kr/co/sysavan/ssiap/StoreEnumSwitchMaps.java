/*
 * Lookup tables that turn an enum constant's ordinal into a small case number, so a switch can
 * branch on ints. Tables 0 and 1 cover PurchaseManager.RequestType and table 2 covers
 * PurchaseManager.PurchaseResult. Each array is sized to its enum's full constant count.
 */
package kr.co.sysavan.ssiap;

// Ordinal-to-case tables for switches over PurchaseManager's enums.
public final class StoreEnumSwitchMaps {
    /**
     * Entries never assigned stay 0, which matches no case; None is left out of this table, so a
     * switch using it sends None to its default branch.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[PurchaseManager.RequestType.values().length];
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;

    static {
        $EnumSwitchMapping$0[PurchaseManager.RequestType.RestoreAllFromMarket.ordinal()] = 1;
        $EnumSwitchMapping$0[PurchaseManager.RequestType.Purchase.ordinal()] = 2;
        $EnumSwitchMapping$0[PurchaseManager.RequestType.Consume.ordinal()] = 3;
        $EnumSwitchMapping$1 = new int[PurchaseManager.RequestType.values().length];
        $EnumSwitchMapping$1[PurchaseManager.RequestType.RestoreAllFromMarket.ordinal()] = 1;
        $EnumSwitchMapping$1[PurchaseManager.RequestType.Purchase.ordinal()] = 2;
        $EnumSwitchMapping$1[PurchaseManager.RequestType.Consume.ordinal()] = 3;
        $EnumSwitchMapping$1[PurchaseManager.RequestType.None.ordinal()] = 4;
        // Any PurchaseResult constant not listed below keeps 0 and reaches the default branch; the
        // listed ones get cases 1 through 7 in this order.
        $EnumSwitchMapping$2 = new int[PurchaseManager.PurchaseResult.values().length];
        $EnumSwitchMapping$2[PurchaseManager.PurchaseResult.ERROR_PURCHASE_CANCEL.ordinal()] = 1;
        $EnumSwitchMapping$2[PurchaseManager.PurchaseResult.SUCCESS_BUT_NO_PURCHASED_ITEM.ordinal()] = 2;
        $EnumSwitchMapping$2[PurchaseManager.PurchaseResult.ERROR_TIMEOUT.ordinal()] = 3;
        $EnumSwitchMapping$2[PurchaseManager.PurchaseResult.ERROR_MAINTENANCE.ordinal()] = 4;
        $EnumSwitchMapping$2[PurchaseManager.PurchaseResult.ERROR_PURCHASED_ALREADY.ordinal()] = 5;
        $EnumSwitchMapping$2[PurchaseManager.PurchaseResult.ERROR_SYSTEM_ERROR.ordinal()] = 6;
        $EnumSwitchMapping$2[PurchaseManager.PurchaseResult.ERROR_ETC.ordinal()] = 7;
    }
}
