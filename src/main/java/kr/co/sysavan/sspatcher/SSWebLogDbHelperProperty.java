/*
 * Binds one SSWebLog as receiver; get and set forward to SSWebLog's static dbHelper accessors,
 * passing that receiver from field b.
 */
package kr.co.sysavan.sspatcher;

import kotlin.jvm.internal.MutablePropertyReference0Impl;

/** Property reference to the DB helper of an SSWebLog. */
final class SSWebLogDbHelperProperty extends MutablePropertyReference0Impl {
    SSWebLogDbHelperProperty(SSWebLog webLog) {
        super(webLog, SSWebLog.class, "dbHelper", "getDbHelper()Lkr/co/sysavan/sspatcher/SSWebLogDBHelper;", 0);
    }

    @Override
    public void set(Object obj) {
        SSWebLog.setDbHelper((SSWebLog) b, (SSWebLogDBHelper) obj);
    }

    @Override
    public Object get() {
        // No null check here: getDbHelper's result is returned as is.
        return SSWebLog.getDbHelper((SSWebLog) b);
    }
}
