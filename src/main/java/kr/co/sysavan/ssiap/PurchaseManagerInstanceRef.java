/*
 * Mutable property reference to the companion's instance property of PurchaseManager; get and set
 * go straight to the static getInstance and setInstance, so reading or writing it touches the
 * shared singleton.
 */
package kr.co.sysavan.ssiap;

import kotlin.jvm.internal.MutablePropertyReference0Impl;

final class PurchaseManagerInstanceRef extends MutablePropertyReference0Impl {
    PurchaseManagerInstanceRef(PurchaseManager.Companion companion) {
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
