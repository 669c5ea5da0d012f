/*
 * Looks for an optional UnifiedStore activity in this package and returns its class, which
 * StoreImplMain uses in place of the default store screen.
 */
package kr.co.sysavan.ssiap;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class StoreImplUtil {
    public static final StoreImplUtil INSTANCE = new StoreImplUtil();

    private StoreImplUtil() {
    }

    public static final Class<?> getUnifiedStoreClass(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intent intent = new Intent();
        intent.setClassName(context, "kr.co.sysavan.ssiap.UnifiedStore");
        List<ResolveInfo> queryIntentActivities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        Intrinsics.checkNotNullExpressionValue(queryIntentActivities, "context.packageManager.q…nager.MATCH_DEFAULT_ONLY)");
        // Exactly one activity must resolve for the explicit component; zero means it is not
        // declared, and any other count also yields null.
        if (!(queryIntentActivities.size() == 1)) {
            return null;
        }
        try {
            // If the activity is declared but the class is absent at runtime, forName throws;
            // that, like any exception here, gives null.
            return Class.forName("kr.co.sysavan.ssiap.UnifiedStore");
        } catch (Exception e) {
            return null;
        }
    }
}
