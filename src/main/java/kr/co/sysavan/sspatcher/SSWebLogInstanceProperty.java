package kr.co.sysavan.sspatcher;

import d.l.b.av;

/** Property reference to the shared SSWebLog instance. */
@d.ah(a = 3, b = {1, 4, 0}, c = {1, 0, 3})
final class SSWebLogInstanceProperty extends av {
    SSWebLogInstanceProperty(SSWebLog.Companion companion) {
        super(companion, SSWebLog.Companion.class, "instance", "getInstance()Lkr/co/sysavan/sspatcher/SSWebLog;", 0);
    }

    @Override
    public void a(Object obj) {
        // Any value that is not an SSWebLog fails this cast with ClassCastException.
        SSWebLog.setInstance((SSWebLog) obj);
    }

    @Override
    public Object b() {
        SSWebLog.Companion companion = (SSWebLog.Companion) this.b;
        SSWebLog instance = SSWebLog.currentInstance();
        // A null instance is handed to d.l.b.ak.d under the property name.
        if (instance == null) {
            d.l.b.ak.d("instance");
        }
        return instance;
    }
}
