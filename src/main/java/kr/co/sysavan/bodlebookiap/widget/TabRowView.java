package kr.co.sysavan.bodlebookiap.widget;

/**
 * The row of tab buttons.
 */
public class TabRowView {
    /** Posted when a page asks the tab row for attention (the album's select button outside select mode). */
    public static class TabRequestEvent {
    }
}
