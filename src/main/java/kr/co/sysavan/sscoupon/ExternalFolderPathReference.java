package kr.co.sysavan.sscoupon;

import d.ah;
import d.l.b.av;

import java.io.File;

@ah(a = 3, b = {1, 4, 0}, c = {1, 0, 3})
final class ExternalFolderPathReference extends av {
    ExternalFolderPathReference(SSCouponManager manager) {
        // Name and descriptor must match SSCouponManager.getExternalCouponFolderPath, which
        // returns java.io.File.
        super(manager, SSCouponManager.class, "externalCouponFolderPath", "getExternalCouponFolderPath()Ljava/io/File;", 0);
    }

    @Override
    public Object b() {
        return SSCouponManager.getExternalCouponFolderPath((SSCouponManager)this.b);
    }

    @Override
    public void a(Object value) {
        // Non-File values throw ClassCastException here; null passes the cast.
        SSCouponManager.setExternalCouponFolderPath((SSCouponManager)this.b, (File)value);
    }
}
