package kr.co.sysavan.api;

import d.ah;
import d.l.b.ak;
import d.l.b.av;

// Companion 의 instance 프로퍼티 참조
@ah(
   a = 3,
   b = {1, 4, 0},
   c = {1, 0, 3}
)
final class InstanceRef extends av {
   @Override
   public Object b() {
      CounterApi.Companion receiver = (CounterApi.Companion)this.b;
      CounterApi current = CounterApi.getInstanceOrNull();
      // Reading before any instance exists is reported through ak.d.
      if (current == null) {
         ak.d("instance");
      }

      return (Object)current;
   }

   @Override
   public void a(Object value) {
      CounterApi.Companion receiver = (CounterApi.Companion)this.b;
      // Replaces the shared static instance that CounterApi.getInstance returns to every caller.
      CounterApi.setInstance((CounterApi)value);
   }

   InstanceRef(CounterApi.Companion companion) {
      super(companion, CounterApi.Companion.class, "instance", "getInstance()Lkr/co/sysavan/ssserviceapi/SSSApiCounter;", 0);
   }
}
