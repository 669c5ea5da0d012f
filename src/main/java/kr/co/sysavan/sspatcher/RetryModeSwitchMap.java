/*
 * Lookup tables that turn a Patcher.RetryMode constant into a small int for switch statements:
 * each array is indexed by the constant's ordinal and holds 1 for Period, 2 for Times and 3 for
 * UntilOk.
 */
package kr.co.sysavan.sspatcher;

@kotlin.Metadata(mv = {1, 4, 0}, bv = {1, 0, 3}, k = 3)
public final class RetryModeSwitchMap {
    public static final int[] $SwitchMap$kr$co$sysavan$sspatcher$Patcher$RetryMode = new int[Patcher.RetryMode.values().length];
    public static final int[] $SwitchMap$kr$co$sysavan$sspatcher$Patcher$RetryMode$;

    static {
        $SwitchMap$kr$co$sysavan$sspatcher$Patcher$RetryMode[Patcher.RetryMode.Period.ordinal()] = 1;
        $SwitchMap$kr$co$sysavan$sspatcher$Patcher$RetryMode[Patcher.RetryMode.Times.ordinal()] = 2;
        $SwitchMap$kr$co$sysavan$sspatcher$Patcher$RetryMode[Patcher.RetryMode.UntilOk.ordinal()] = 3;
        // This second table gets the same contents as the first. In both tables, the slot of any
        // RetryMode constant not listed here keeps the array default of 0, so a lookup for it
        // yields 0.
        $SwitchMap$kr$co$sysavan$sspatcher$Patcher$RetryMode$ = new int[Patcher.RetryMode.values().length];
        $SwitchMap$kr$co$sysavan$sspatcher$Patcher$RetryMode$[Patcher.RetryMode.Period.ordinal()] = 1;
        $SwitchMap$kr$co$sysavan$sspatcher$Patcher$RetryMode$[Patcher.RetryMode.Times.ordinal()] = 2;
        $SwitchMap$kr$co$sysavan$sspatcher$Patcher$RetryMode$[Patcher.RetryMode.UntilOk.ordinal()] = 3;
    }
}
