/*
 * Contract for a store backend: its store type, store activity class, purchase database and
 * startup initialization hook.
 */
package kr.co.sysavan.ssiap;

import android.content.Context;

import kr.co.sysavan.ssiap.db.DatabaseBase;

public interface IStoreImpl {

    PurchaseManager.StoreType getPublishingStore();

    Class<?> getStoreActivityClass(Context context);

    DatabaseBase createDB(Context context);

    void onInitializeFromApplicationStart(Context context);
}
