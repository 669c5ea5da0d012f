package kr.co.sysavan.sspatcher;

import d.l.b.av;

/** Property reference to the DB helper of an SSWebLog. */
@d.ah(a = 3, b = {1, 4, 0}, c = {1, 0, 3})
final class SSWebLogDbHelperProperty extends av {
    SSWebLogDbHelperProperty(SSWebLog webLog) {
        super(webLog, SSWebLog.class, "dbHelper", "getDbHelper()Lkr/co/sysavan/sspatcher/SSWebLogDBHelper;", 0);
    }

    @Override
    public void a(Object obj) {
        // Both accessors act on b cast to SSWebLog; obj must be an SSWebLogDBHelper or the cast
        // throws.
        SSWebLog.setDbHelper((SSWebLog) b, (SSWebLogDBHelper) obj);
    }

    @Override
    public Object b() {
        return SSWebLog.getDbHelper((SSWebLog) b);
    }
}
