package kr.co.sysavan.bodlebookiap;

/**
 * Integer state codes: 0 is idle, 1 is active.
 */
public class IntValues
{
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
}
