/*
 * Two compile-time constants only, with no state or behaviour.
 */
package kr.co.sysavan.bodlebookiap;

/**
 * Data binding's ids: 0 stands for every property, 1 for the layouts' viewModel variable.
 */
public class BR
{
    public static final int _all = 0;
    public static final int viewModel = 1;
}
