/*
 * Exposes the companion's instance property as a mutable Kotlin property reference, routing get
 * and set through LocalWebServer's static accessors, so reading or writing it reads or replaces
 * the shared server object.
 */
package kr.co.sysavan.bodlebookiap;

import kotlin.jvm.internal.MutablePropertyReference0Impl;

final class InstanceProperty extends MutablePropertyReference0Impl {
   InstanceProperty(LocalWebServer.Companion receiver) {
      super(receiver, LocalWebServer.Companion.class, "instance", "getInstance()Lkr/co/sysavan/bodlebookiap/LocalWebServer;", 0);
   }

   @Override
   public void set(Object value) {
      LocalWebServer.setInstanceValue((LocalWebServer) value);
   }

   @Override
   public Object get() {
      return LocalWebServer.getInstanceValue();
   }
}
