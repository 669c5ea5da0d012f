package kr.co.sysavan.bodlebookiap;

import d.l.b.av;

/**
 * Reads and writes LocalWebServer's shared instance through a and b.
 */
final class InstanceProperty extends av {
   InstanceProperty(LocalWebServer.Companion receiver) {
      super(receiver, LocalWebServer.Companion.class, "instance", "getInstance()Lkr/co/sysavan/bodlebookiap/LocalWebServer;", 0);
   }

   @Override
   public void a(Object value) {
      LocalWebServer.setInstanceValue((LocalWebServer) value);
   }

   @Override
   public Object b() {
      return LocalWebServer.getInstanceValue();
   }
}
