/*
 * Keeps two int arrays keyed by ControlBarWithAd.AniMode ordinal, giving a switch over that enum
 * its case number; both are built once when the class loads, with the same values.
 */
package kr.co.sysavan.bodlebookiap.movie;

import kotlin.Metadata;

// Maps ControlBarWithAd.AniMode ordinals to switch case labels.
@Metadata(k = 3, mv = {1, 4, 0}, bv = {1, 0, 3})
public final class TransitionSwitchMap {
    public static final int[] $SwitchMap$kr$co$sysavan$bodlebookiap$movie$VisibilityAnimator$Transition = new int[ControlBarWithAd.AniMode.values().length];
    public static final int[] $SwitchMap$kr$co$sysavan$bodlebookiap$movie$VisibilityAnimator$Transition$;

    static {
        // FromHideToShow selects case 1 and FromShowToHide case 2, whatever their ordinals; any
        // other constant reads 0 and takes no numbered case.
        $SwitchMap$kr$co$sysavan$bodlebookiap$movie$VisibilityAnimator$Transition[ControlBarWithAd.AniMode.FromHideToShow.ordinal()] = 1;
        $SwitchMap$kr$co$sysavan$bodlebookiap$movie$VisibilityAnimator$Transition[ControlBarWithAd.AniMode.FromShowToHide.ordinal()] = 2;
        $SwitchMap$kr$co$sysavan$bodlebookiap$movie$VisibilityAnimator$Transition$ = new int[ControlBarWithAd.AniMode.values().length];
        $SwitchMap$kr$co$sysavan$bodlebookiap$movie$VisibilityAnimator$Transition$[ControlBarWithAd.AniMode.FromHideToShow.ordinal()] = 1;
        $SwitchMap$kr$co$sysavan$bodlebookiap$movie$VisibilityAnimator$Transition$[ControlBarWithAd.AniMode.FromShowToHide.ordinal()] = 2;
    }
}
