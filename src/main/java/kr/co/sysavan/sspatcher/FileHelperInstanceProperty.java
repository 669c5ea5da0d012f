package kr.co.sysavan.sspatcher;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference0Impl;

/** Property reference to the shared FileHelper instance. */
final class FileHelperInstanceProperty extends MutablePropertyReference0Impl {
    FileHelperInstanceProperty(FileHelper.Companion companion) {
        super(companion, FileHelper.Companion.class, "instance",
                "getInstance()Lkr/co/sysavan/sspatcher/FileHelper;", 0);
    }

    @Override
    public void set(Object obj) {
        // Anything other than a FileHelper fails this cast with ClassCastException.
        FileHelper.setInstance((FileHelper) obj);
    }

    @Override
    public Object get() {
        FileHelper.Companion companion = (FileHelper.Companion) this.b;
        FileHelper instance = FileHelper.getInstance();
        // A null from getInstance is handed to Intrinsics.throwUninitializedPropertyAccessException under the property name.
        if (instance == null) {
            Intrinsics.throwUninitializedPropertyAccessException("instance");
        }
        return instance;
    }
}
