/*
 * Maps each AboutParentActivity.TitleType constant's ordinal to a case number (NOTICE 1, PRIVACY
 * 2, TERMS 3) so a switch can branch on a plain int. The two tables are filled identically.
 */
package kr.co.sysavan.sspabout;

import kotlin.Metadata;

@Metadata(k = 3, mv = {1, 4, 0}, bv = {1, 0, 3})
public final class AboutParentSwitchMap {
    public static final int[] titleTypeMap;
    public static final int[] titleTypeMap2;

    static {
        // The table is sized by values().length, so every ordinal is a valid index. Any constant
        // not listed keeps Java's default of 0.
        int[] iArr = new int[AboutParentActivity.TitleType.values().length];
        titleTypeMap = iArr;
        iArr[AboutParentActivity.TitleType.NOTICE.ordinal()] = 1;
        titleTypeMap[AboutParentActivity.TitleType.PRIVACY.ordinal()] = 2;
        titleTypeMap[AboutParentActivity.TitleType.TERMS.ordinal()] = 3;
        int[] iArr2 = new int[AboutParentActivity.TitleType.values().length];
        titleTypeMap2 = iArr2;
        iArr2[AboutParentActivity.TitleType.NOTICE.ordinal()] = 1;
        titleTypeMap2[AboutParentActivity.TitleType.PRIVACY.ordinal()] = 2;
        titleTypeMap2[AboutParentActivity.TitleType.TERMS.ordinal()] = 3;
    }
}
