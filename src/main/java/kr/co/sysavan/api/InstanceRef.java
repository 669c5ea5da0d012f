/*
 * Exposes CounterApi's shared instance as a mutable property reference bound to a Companion
 * receiver. get returns the current instance and set replaces it through CounterApi.setInstance;
 * both read the static field directly.
 */
package kr.co.sysavan.api;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference0Impl;

// Companion 의 instance 프로퍼티 참조
final class InstanceRef extends MutablePropertyReference0Impl {
   @Override
   public Object get() {
      CounterApi.Companion receiver = (CounterApi.Companion)this.receiver;
      CounterApi current = CounterApi.getInstanceOrNull();
      // Reading before any instance exists is reported through Intrinsics.throwUninitializedPropertyAccessException.
      if (current == null) {
         Intrinsics.throwUninitializedPropertyAccessException("instance");
      }

      return (Object)current;
   }

   @Override
   public void set(Object value) {
      CounterApi.Companion receiver = (CounterApi.Companion)this.receiver;
      // A null value clears the instance, so the next getInstance creates a new one.
      CounterApi.setInstance((CounterApi)value);
   }

   InstanceRef(CounterApi.Companion companion) {
      super(companion, CounterApi.Companion.class, "instance", "getInstance()Lkr/co/sysavan/ssserviceapi/SSSApiCounter;", 0);
   }
}
