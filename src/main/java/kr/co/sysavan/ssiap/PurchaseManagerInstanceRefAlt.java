package kr.co.sysavan.ssiap;

import d.l.b.av;

/**
 * Same binding as PurchaseManagerInstanceRef: b reads getInstance() and a writes through
 * setInstance.
 */
final class PurchaseManagerInstanceRefAlt extends av {
    PurchaseManagerInstanceRefAlt(PurchaseManager.Companion companion) {
        super(companion, PurchaseManager.Companion.class, "instance", "getInstance()Lkr/co/sysavan/ssiap/PurchaseManager;", 0);
    }

    @Override
    public void a(Object obj) {
        PurchaseManager.setInstance((PurchaseManager) obj);
    }

    @Override
    public Object b() {
        return PurchaseManager.getInstance();
    }
}
