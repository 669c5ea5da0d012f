/*
 * Holds two lookup tables, indexed by ControlBarWithAd.AniMode ordinal, that switch statements
 * over that enum read to choose a case; the static block fills both with identical entries.
 */
package kr.co.sysavan.bodlebookiap.movie;

import kotlin.Metadata;

// Maps ControlBarWithAd.AniMode ordinals to switch case labels.
@Metadata(k = 3, mv = {1, 4, 0}, bv = {1, 0, 3})
public final class TransitionStateSwitchMap {
    // Sized to the enum's constant count; slots for constants not set below stay 0, matching no
    // case.
    public static final int[] $SwitchMap$kr$co$sysavan$bodlebookiap$movie$VisibilityController$Transition = new int[ControlBarWithAd.AniMode.values().length];
    public static final int[] $SwitchMap$kr$co$sysavan$bodlebookiap$movie$VisibilityController$Transition$;

    static {
        $SwitchMap$kr$co$sysavan$bodlebookiap$movie$VisibilityController$Transition[ControlBarWithAd.AniMode.FromHideToShow.ordinal()] = 1;
        $SwitchMap$kr$co$sysavan$bodlebookiap$movie$VisibilityController$Transition[ControlBarWithAd.AniMode.FromShowToHide.ordinal()] = 2;
        // Allocated inside the static block because this final field has no initializer.
        $SwitchMap$kr$co$sysavan$bodlebookiap$movie$VisibilityController$Transition$ = new int[ControlBarWithAd.AniMode.values().length];
        $SwitchMap$kr$co$sysavan$bodlebookiap$movie$VisibilityController$Transition$[ControlBarWithAd.AniMode.FromHideToShow.ordinal()] = 1;
        $SwitchMap$kr$co$sysavan$bodlebookiap$movie$VisibilityController$Transition$[ControlBarWithAd.AniMode.FromShowToHide.ordinal()] = 2;
    }
}
