package kr.co.sysavan.bodlebookiap.movie;

import kotlin.Metadata;

// Maps VisibilityAnimator.Transition ordinals to switch case labels.
@Metadata(k = 3, mv = {1, 4, 0}, bv = {1, 0, 3})
public final class TransitionSwitchMap {
    // Indexed by ordinal and sized to every constant; any constant not set below stays 0 and so
    // matches neither case label.
    public static final int[] $SwitchMap$kr$co$sysavan$bodlebookiap$movie$VisibilityAnimator$Transition = new int[VisibilityAnimator.Transition.values().length];
    public static final int[] $SwitchMap$kr$co$sysavan$bodlebookiap$movie$VisibilityAnimator$Transition$;

    static {
        $SwitchMap$kr$co$sysavan$bodlebookiap$movie$VisibilityAnimator$Transition[VisibilityAnimator.Transition.FromHideToShow.ordinal()] = 1;
        $SwitchMap$kr$co$sysavan$bodlebookiap$movie$VisibilityAnimator$Transition[VisibilityAnimator.Transition.FromShowToHide.ordinal()] = 2;
        // The second table repeats the same mapping: FromHideToShow to 1, FromShowToHide to 2.
        $SwitchMap$kr$co$sysavan$bodlebookiap$movie$VisibilityAnimator$Transition$ = new int[VisibilityAnimator.Transition.values().length];
        $SwitchMap$kr$co$sysavan$bodlebookiap$movie$VisibilityAnimator$Transition$[VisibilityAnimator.Transition.FromHideToShow.ordinal()] = 1;
        $SwitchMap$kr$co$sysavan$bodlebookiap$movie$VisibilityAnimator$Transition$[VisibilityAnimator.Transition.FromShowToHide.ordinal()] = 2;
    }
}
