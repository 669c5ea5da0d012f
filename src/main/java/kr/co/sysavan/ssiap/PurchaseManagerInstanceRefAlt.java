/*
 * Second property reference with the same target: like PurchaseManagerInstanceRef, its get and set
 * delegate to PurchaseManager's static getInstance and setInstance, sharing one singleton value.
 */
package kr.co.sysavan.ssiap;

import kotlin.jvm.internal.MutablePropertyReference0Impl;

final class PurchaseManagerInstanceRefAlt extends MutablePropertyReference0Impl {
    PurchaseManagerInstanceRefAlt(PurchaseManager.Companion companion) {
        super(companion, PurchaseManager.Companion.class, "instance", "getInstance()Lkr/co/sysavan/ssiap/PurchaseManager;", 0);
    }

    @Override
    public void set(Object obj) {
        PurchaseManager.setInstance((PurchaseManager) obj);
    }

    @Override
    public Object get() {
        return PurchaseManager.getInstance();
    }
}
