/*
 * A Kotlin property-reference object for the companion's sharedAppContextInstance. get reads the
 * stored instance through the companion accessor and throws UninitializedPropertyAccessException
 * when none is stored. set writes any value, including null, straight back through the companion.
 * The receiver is the companion given to the constructor.
 */
package kr.co.sysavan.sspatcher;

import kotlin.Metadata;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference0Impl;

@Metadata(k = 3, mv = {1, 4, 0}, bv = {1, 0, 3})
final class SharedAppContextInstanceReference extends MutablePropertyReference0Impl {
    SharedAppContextInstanceReference(SharedAppContext.Companion companion) {
        super(companion, SharedAppContext.Companion.class, "sharedAppContextInstance", "getSharedAppContextInstance()Lkr/co/sysavan/sspatcher/SSSharedAppContext;", 0);
    }

    @Override
    public Object get() {
        SharedAppContext instance = SharedAppContext.Companion.getSharedAppContextInstance((SharedAppContext.Companion) this.receiver);
        if (instance == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sharedAppContextInstance");
        }
        return instance;
    }

    @Override
    public void set(Object obj) {
        SharedAppContext.Companion.setSharedAppContextInstance((SharedAppContext.Companion) this.receiver, (SharedAppContext) obj);
    }
}
