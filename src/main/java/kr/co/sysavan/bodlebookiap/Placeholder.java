package kr.co.sysavan.bodlebookiap;

/**
 * Empty public class; it declares no fields or methods.
 */
public class Placeholder {}
