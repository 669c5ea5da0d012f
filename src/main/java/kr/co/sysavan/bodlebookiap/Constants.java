package kr.co.sysavan.bodlebookiap;

/**
 * Switches of the movie screens.
 */
public class Constants {
    /** Ad banner on the movie screens; it shows only while nothing is bought. */
    public static boolean AdsEnabled = true;
}
