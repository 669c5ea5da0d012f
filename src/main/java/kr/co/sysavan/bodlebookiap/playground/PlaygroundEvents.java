package kr.co.sysavan.bodlebookiap.playground;

/**
 * Events of the Playground tab.
 */
public class PlaygroundEvents {
    /** Posted when the Playground tab button is tapped. */
    public static class EnterEvent {
    }
}
