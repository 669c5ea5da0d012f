/*
 * A Kotlin mutable property reference to an SSCouponManager's externalCouponFolderPath, built and
 * behaving the same as ExternalFolderPathProperty. Both get and set call the manager's static
 * accessors, and set casts its argument to File.
 */
package kr.co.sysavan.sscoupon;

import kotlin.jvm.internal.MutablePropertyReference0Impl;

import java.io.File;

final class ExternalFolderPathReference extends MutablePropertyReference0Impl {
    ExternalFolderPathReference(SSCouponManager manager) {
        super(manager, SSCouponManager.class, "externalCouponFolderPath", "getExternalCouponFolderPath()Ljava/io/File;", 0);
    }

    @Override
    public Object get() {
        return SSCouponManager.getExternalCouponFolderPath((SSCouponManager)this.b);
    }

    @Override
    public void set(Object value) {
        SSCouponManager.setExternalCouponFolderPath((SSCouponManager)this.b, (File)value);
    }
}
