/*
 * Maps an integer index onto a PurchaseState, with the static fromIndex forwarding to a singleton
 * companion that does the lookup.
 */
package kr.co.sysavan.ssiap.billing;

import kotlin.jvm.JvmStatic;

public final class Consts {
    public enum PurchaseState {
        PURCHASED, CANCELED, REFUNDED;

        public static final PurchaseStateCompanion instance = new PurchaseStateCompanion();

        @JvmStatic
        public static final PurchaseState fromIndex(int i) {
            return instance.fromIndex(i);
        }

        public static final class PurchaseStateCompanion {
            private PurchaseStateCompanion() {
            }

            // An index outside the known states is treated as CANCELED.
            @JvmStatic
            public final PurchaseState fromIndex(int i) {
                // Indexes follow the order the constants are declared in, so 0 gives PURCHASED and
                // 2 gives REFUNDED. Reordering the constants changes the mapping.
                PurchaseState[] values = PurchaseState.values();
                return (i < 0 || i >= values.length) ? PurchaseState.CANCELED : values[i];
            }
        }
    }
}
