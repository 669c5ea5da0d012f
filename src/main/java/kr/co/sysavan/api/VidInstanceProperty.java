package kr.co.sysavan.api;

import d.ah;
import d.l.b.ak;
import d.l.b.av;

// Bound property reference to the "instance" property of VidApi.Companion.
@ah(a = 3, b = {1, 4, 0}, c = {1, 0, 3})
final class VidInstanceProperty extends av {
    VidInstanceProperty(VidApi.Companion receiver) {
        super(receiver, VidApi.Companion.class, "instance", "getInstance()Lkr/co/sysavan/ssserviceapi/SSSApiVid;", 0);
    }

    @Override
    public void a(Object value) {
        // The cast throws ClassCastException for anything but a VidApi; null passes the cast.
        VidApi.setStoredInstance((VidApi) value);
    }

    @Override
    public Object b() {
        VidApi instance = VidApi.getStoredInstance();
        // Null is reported under the property name "instance" before it is returned.
        if (instance == null) {
            ak.d("instance");
        }
        return instance;
    }
}
