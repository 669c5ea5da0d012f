/*
 * Adapts VidApi's static instance to a Kotlin mutable property reference, reading and writing
 * through VidApi's accessors.
 */
package kr.co.sysavan.api;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference0Impl;

// Bound property reference to the "instance" property of VidApi.Companion.
final class VidInstanceProperty extends MutablePropertyReference0Impl {
    VidInstanceProperty(VidApi.Companion receiver) {
        super(receiver, VidApi.Companion.class, "instance", "getInstance()Lkr/co/sysavan/ssserviceapi/SSSApiVid;", 0);
    }

    @Override
    public void set(Object value) {
        VidApi.setInstance((VidApi) value);
    }

    /**
     * Throws UninitializedPropertyAccessException naming "instance" when no instance has been set,
     * instead of returning null.
     */
    @Override
    public Object get() {
        VidApi instance = VidApi.getInstance();
        if (instance == null) {
            Intrinsics.throwUninitializedPropertyAccessException("instance");
        }
        return instance;
    }
}
