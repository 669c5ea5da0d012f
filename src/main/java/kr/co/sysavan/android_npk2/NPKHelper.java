package kr.co.sysavan.android_npk2;

import kotlin.Metadata;
import kotlin.jvm.JvmStatic;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.WeakHashMap;

/**
 * Java binding for kr.co.sysavan.android_npk2.NPK
 *
 */
@Metadata(
   mv = {1, 4, 0},
   bv = {1, 0, 3},
   k = 1,
   d1 = {"\0\f\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0005\b\u0016\u0018\0 \u00032\u00020\u0001:\u0003\u0003\u0004\u0005B\u0005\u00a2\u0006\u0002\u0010\u0002\u00a8\u0006\u0006"},
   d2 = {"Lkr/co/sysavan/android_npk2/NPKHelper;", "", "()V", "Companion", "NPKEntity", "NPKPackage", "android_npk2_release"}
)
public class NPKHelper {
    private static final String TAG = "NPKHelper";
    public static final NPKHelper.Companion Companion = new NPKHelper.Companion((DefaultConstructorMarker)null);
    public static WeakHashMap<String, NPKHelper.NPKPackage> packageCache = new WeakHashMap<String, NPKHelper.NPKPackage>();

    @JvmStatic
    public static final NPKHelper.NPKEntity getEntity(String npkPath, String entityPath, int k1, int k2, int k3, int k4) {
        return Companion.getEntity(npkPath, entityPath, k1, k2, k3, k4);
    }

    @Metadata(
       mv = {1, 4, 0},
       bv = {1, 0, 3},
       k = 1,
       d1 = {"\0(\n\u0002\u0018\u0002\n\u0002\u0010\0\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0010\t\n\u0002\b\u0002\n\u0002\u0010\b\n\u0002\b\u0007\n\u0002\u0010\u0012\n\u0002\b\u0003\u0018\u00002\u00020\u0001B\u0017\b\0\u0012\u0006\u0010\u0002\u001a\u00020\u0003\u0012\u0006\u0010\u0004\u001a\u00020\u0005\u00a2\u0006\u0002\u0010\u0006J\u000e\u0010\t\u001a\u00020\b2\u0006\u0010\u000b\u001a\u00020\bJ\u0006\u0010\f\u001a\u00020\bJ\u0006\u0010\r\u001a\u00020\bJ \u0010\u000e\u001a\u00020\b2\b\u0010\u000f\u001a\u0004\u0018\u00010\u00102\u0006\u0010\u0011\u001a\u00020\b2\u0006\u0010\u0012\u001a\u00020\bR\u000e\u0010\u0002\u001a\u00020\u0003X\u0082\u0004\u00a2\u0006\u0002\n\0R\u000e\u0010\u0004\u001a\u00020\u0005X\u0082\u0004\u00a2\u0006\u0002\n\0R\u0011\u0010\u0007\u001a\u00020\b8F\u00a2\u0006\u0006\u001a\u0004\b\t\u0010\n\u00a8\u0006\u0013"},
       d2 = {"Lkr/co/sysavan/android_npk2/NPKHelper$NPKEntity;", "", "NPKPackage", "Lkr/co/sysavan/android_npk2/NPKHelper$NPKPackage;", "entityHandle", "", "(Lkr/co/sysavan/android_npk2/NPKHelper$NPKPackage;J)V", "offsetInPackage", "", "getOffsetInPackage", "()I", "offsetInEntity", "getReadySize", "getSize", "read", "outBytes", "", "offset", "size", "android_npk2_release"}
    )
    public static final class NPKEntity {
        private final NPKHelper.NPKPackage NPKPackage;
        private final long entityHandle;

        public final int read(byte[] outBytes, int offset, int size) {
            synchronized(this.NPKPackage) {
                // A closed package yields -1
                if (this.NPKPackage.getPkgHandle() == 0L) {
                    return -1;
                }
                return NPK.readEntity(this.entityHandle, outBytes, offset, size);
            }
        }

        public final int getSize() {
            synchronized(this.NPKPackage) {
                if (this.NPKPackage.getPkgHandle() == 0L) {
                    return -1;
                }
                return NPK.getEntitySize(this.entityHandle);
            }
        }

        public final int getOffsetInPackage(int offsetInEntity) {
            synchronized(this.NPKPackage) {
                if (this.NPKPackage.getPkgHandle() == 0L) {
                    return -1;
                }
                return NPK.getEntityOffsetInPackage(this.entityHandle) + offsetInEntity;
            }
        }

        public final int getOffsetInPackage() {
            return getOffsetInPackage(0);
        }

        public final int getReadySize() {
            synchronized(this.NPKPackage) {
                if (this.NPKPackage.getPkgHandle() == 0L) {
                    return -1;
                }
                return NPK.getEntityReadySize(this.entityHandle);
            }
        }

        public NPKEntity(NPKHelper.NPKPackage pkg, long entityHandle) {
            Intrinsics.checkNotNullParameter(pkg, "NPKPackage");
            this.NPKPackage = pkg;
            this.entityHandle = entityHandle;
        }
    }

    @Metadata(
       mv = {1, 4, 0},
       bv = {1, 0, 3},
       k = 1,
       d1 = {"\0&\n\u0002\u0018\u0002\n\u0002\u0010\0\n\0\n\u0002\u0010\t\n\u0002\b\u0005\n\u0002\u0010\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u000e\n\0\u0018\u00002\u00020\u0001B\r\u0012\u0006\u0010\u0002\u001a\u00020\u0003\u00a2\u0006\u0002\u0010\u0004J\u0006\u0010\b\u001a\u00020\tJ\b\u0010\n\u001a\u00020\tH\u0004J\u0010\u0010\u000b\u001a\u0004\u0018\u00010\f2\u0006\u0010\r\u001a\u00020\u000eR\u001a\u0010\u0002\u001a\u00020\u0003X\u0086\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b\u0005\u0010\u0006\"\u0004\b\u0007\u0010\u0004\u00a8\u0006\u000f"},
       d2 = {"Lkr/co/sysavan/android_npk2/NPKHelper$NPKPackage;", "", "pkgHandle", "", "(J)V", "getPkgHandle", "()J", "setPkgHandle", "close", "", "finalize", "getEntity", "Lkr/co/sysavan/android_npk2/NPKHelper$NPKEntity;", "path", "", "android_npk2_release"}
    )
    public static final class NPKPackage {
        private long pkgHandle;

        public final synchronized NPKHelper.NPKEntity getEntity(String path) {
            Intrinsics.checkNotNullParameter(path, "path");
            NPKHelper.NPKEntity ret = null;
            long pkgHandle = this.pkgHandle;
            if (pkgHandle != 0L) {
                long handle = NPK.getEntity(pkgHandle, path);
                if (handle != 0L) {
                    ret = new NPKHelper.NPKEntity(this, handle);
                }
            }

            return ret;
        }

        public final synchronized void close() {
            long pkgHandle = this.pkgHandle;
            if (pkgHandle != 0L) {
                NPK.closeNPKPackage(pkgHandle);
            }

            this.pkgHandle = 0L;
        }

        @Override
        protected final void finalize() {
            if (this.pkgHandle != 0L) {
                this.close();
            }

        }

        public final void setPkgHandle(long pkgHandle) {
            this.pkgHandle = pkgHandle;
        }

        public final long getPkgHandle() {
            return this.pkgHandle;
        }

        public NPKPackage(long pkgHandle) {
            this.pkgHandle = pkgHandle;
        }
    }

    @Metadata(
       mv = {1, 4, 0},
       bv = {1, 0, 3},
       k = 1,
       d1 = {"\0,\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\u000e\n\0\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0003\n\u0002\u0010\b\n\u0002\b\u0006\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002JB\u0010\b\u001a\u0004\u0018\u00010\t2\u0006\u0010\n\u001a\u00020\u00042\u0006\u0010\u000b\u001a\u00020\u00042\b\b\u0002\u0010\f\u001a\u00020\r2\b\b\u0002\u0010\u000e\u001a\u00020\r2\b\b\u0002\u0010\u000f\u001a\u00020\r2\b\b\u0002\u0010\u0010\u001a\u00020\rH\u0007J2\u0010\u0011\u001a\u0004\u0018\u00010\u00072\u0006\u0010\u0012\u001a\u00020\u00042\u0006\u0010\f\u001a\u00020\r2\u0006\u0010\u000e\u001a\u00020\r2\u0006\u0010\u000f\u001a\u00020\r2\u0006\u0010\u0010\u001a\u00020\rH\u0002R\u000e\u0010\u0003\u001a\u00020\u0004X\u0082T\u00a2\u0006\u0002\n\0R\u001e\u0010\u0005\u001a\u000e\u0012\u0004\u0012\u00020\u0004\u0012\u0004\u0012\u00020\u00070\u00068\u0006@\u0006X\u0087\u000e\u00a2\u0006\u0002\n\0\u00a8\u0006\u0013"},
       d2 = {"Lkr/co/sysavan/android_npk2/NPKHelper$Companion;", "", "()V", "TAG", "", "path2NPKPackage", "Ljava/util/WeakHashMap;", "Lkr/co/sysavan/android_npk2/NPKHelper$NPKPackage;", "getEntity", "Lkr/co/sysavan/android_npk2/NPKHelper$NPKEntity;", "npkPath", "entityPath", "k1", "", "k2", "k3", "k4", "openNPKPackage", "fullPath", "android_npk2_release"}
    )
    public static final class Companion {
        private final NPKHelper.NPKPackage openPackage(String fullPath, int k1, int k2, int k3, int k4) {
            NPKHelper.NPKPackage ret = null;
            File file = new File(fullPath);
            synchronized(NPKHelper.packageCache) {
                if (file.isFile() && file.exists()) {
                    String absPath = file.getAbsolutePath();
                    ret = NPKHelper.packageCache.get(absPath);
                    Intrinsics.checkNotNullExpressionValue(absPath, "absPath");
                    // The package is opened again even when a cached one exists
                    long handle = NPK.openNPKPackage(absPath, k1, k2, k3, k4);
                    if (handle != 0L) {
                        ret = new NPKHelper.NPKPackage(handle);
                        NPKHelper.packageCache.put(absPath, ret);
                    }
                }
            }

            return ret;
        }

        public static NPKHelper.NPKEntity getEntity$default(Companion companion, String npkPath, String entityPath, int k1, int k2, int k3, int k4, int mask, Object unused) {
            if ((mask & 4) != 0) {
                k1 = 19;
            }

            if ((mask & 8) != 0) {
                k2 = 80;
            }

            if ((mask & 16) != 0) {
                k3 = 8;
            }

            if ((mask & 32) != 0) {
                k4 = 30;
            }

            return companion.getEntity(npkPath, entityPath, k1, k2, k3, k4);
        }

        @JvmStatic
        public final NPKHelper.NPKEntity getEntity(String NPKPackage, String path, int k1, int k2, int k3, int k4) {
            Intrinsics.checkNotNullParameter(NPKPackage, "npkPath");
            Intrinsics.checkNotNullParameter(path, "entityPath");
            NPKHelper.NPKPackage pkg = this.openPackage(NPKPackage, k1, k2, k3, k4);
            return pkg != null ? pkg.getEntity(path) : null;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
