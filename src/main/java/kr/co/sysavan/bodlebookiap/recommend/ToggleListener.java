/*
 * Receives true when a recommendation popup was closed by tapping its image.
 */
package kr.co.sysavan.bodlebookiap.recommend;

public interface ToggleListener {

    void onToggle(boolean isAccept);
}
