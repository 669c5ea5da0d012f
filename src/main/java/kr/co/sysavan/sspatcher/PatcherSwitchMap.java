/*
 * Ordinal-indexed lookup tables that turn Patcher.PatchState and SSMarket.Market constants into
 * case numbers for switch statements. patchStateMap numbers the eight states from StateBegin (1)
 * to StateEnd (8), and marketMap gives GOOGLEPLAY 1, SAMSUNG 2 and AMAZON 3. Entries for any other
 * constant stay 0.
 */
package kr.co.sysavan.sspatcher;

import kotlin.Metadata;

@Metadata(k = 3, mv = {1, 4, 0}, bv = {1, 0, 3})
public final class PatcherSwitchMap {
    public static final int[] patchStateMap;
    public static final int[] marketMap;

    static {
        // Indexed by ordinal, so if StateDiffList has ordinal k, then patchStateMap[k] is 6
        // whatever the declaration order.
        int[] iArr = new int[Patcher.PatchState.values().length];
        patchStateMap = iArr;
        iArr[Patcher.PatchState.StateBegin.ordinal()] = 1;
        patchStateMap[Patcher.PatchState.StateCheckAirplainMode.ordinal()] = 2;
        patchStateMap[Patcher.PatchState.StateCheckNetwork.ordinal()] = 3;
        patchStateMap[Patcher.PatchState.StateDownloadVersion.ordinal()] = 4;
        patchStateMap[Patcher.PatchState.StateDownloadList.ordinal()] = 5;
        patchStateMap[Patcher.PatchState.StateDiffList.ordinal()] = 6;
        patchStateMap[Patcher.PatchState.StateCheckFileAndDownload.ordinal()] = 7;
        patchStateMap[Patcher.PatchState.StateEnd.ordinal()] = 8;
        int[] iArr2 = new int[SSMarket.Market.values().length];
        marketMap = iArr2;
        iArr2[SSMarket.Market.GOOGLEPLAY.ordinal()] = 1;
        marketMap[SSMarket.Market.SAMSUNG.ordinal()] = 2;
        marketMap[SSMarket.Market.AMAZON.ordinal()] = 3;
    }
}
