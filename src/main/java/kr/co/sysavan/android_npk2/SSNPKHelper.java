package kr.co.sysavan.android_npk2;

import kotlin.Metadata;
import kotlin.jvm.JvmStatic;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;

/**
 * Java binding for kr.co.sysavan.android_npk2.NPK
 *
 */
@Metadata(
   mv = {1, 4, 0},
   bv = {1, 0, 3},
   k = 1,
   d1 = {"\0*\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u000e\n\u0002\b\u0002\n\u0002\u0010\b\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\b\u00c6\u0002\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002J\u001a\u0010\u0003\u001a\u0004\u0018\u00010\u00042\u0006\u0010\u0005\u001a\u00020\u00062\u0006\u0010\u0007\u001a\u00020\u0006H\u0007J*\u0010\u0003\u001a\u0004\u0018\u00010\u00042\u0006\u0010\u0005\u001a\u00020\u00062\u0006\u0010\u0007\u001a\u00020\u00062\u0006\u0010\b\u001a\u00020\t2\u0006\u0010\n\u001a\u00020\tH\u0007J&\u0010\u000b\u001a\u0004\u0018\u00010\f2\u0006\u0010\r\u001a\u00020\u00062\b\b\u0002\u0010\b\u001a\u00020\t2\b\b\u0002\u0010\n\u001a\u00020\tH\u0007\u00a8\u0006\u000e"},
   d2 = {"Lkr/co/sysavan/android_npk2/SSNPKHelper;", "Lkr/co/sysavan/android_npk2/NPKHelper;", "()V", "getEntity", "Lkr/co/sysavan/android_npk2/NPKHelper$NPKEntity;", "npkPath", "", "entityPath", "projid", "", "pkgid", "openNPKPackage", "Lkr/co/sysavan/android_npk2/NPKHelper$NPKPackage;", "fullPath", "android_npk2_release"}
)
public final class SSNPKHelper extends NPKHelper {
   public static final SSNPKHelper INSTANCE;

   @JvmStatic
   public static final NPKHelper.NPKEntity getEntity(String NPKPackage, String path) {
      Intrinsics.checkNotNullParameter(NPKPackage, "npkPath");
      Intrinsics.checkNotNullParameter(path, "entityPath");
      return getEntity(NPKPackage, path, 0, 0);
   }

   @JvmStatic
   public static final NPKHelper.NPKEntity getEntity(String NPKPackage, String path, int projid, int pkgid) {
      Intrinsics.checkNotNullParameter(NPKPackage, "npkPath");
      Intrinsics.checkNotNullParameter(path, "entityPath");
      NPKHelper.NPKPackage pkg = INSTANCE.openNPKPackage(NPKPackage, projid, pkgid);
      return pkg != null ? pkg.getEntity(path) : null;
   }

   public final NPKPackage openNPKPackage(String fullPath) {
      return openNPKPackage$default(this, fullPath, 0, 0, 6, (Object)null);
   }

   public static NPKPackage openNPKPackage$default(SSNPKHelper helper, String fullPath, int projid, int pkgid, int mask, Object unused) {
      if ((mask & 2) != 0) {
         projid = 0;
      }

      if ((mask & 4) != 0) {
         pkgid = 0;
      }

      return helper.openNPKPackage(fullPath, projid, pkgid);
   }

   public final NPKPackage openNPKPackage(String fullPath, int projid) {
      return openNPKPackage$default(this, fullPath, projid, 0, 4, (Object)null);
   }

   public final NPKPackage openNPKPackage(String fullPath, int projid, int pkgid) {
      Intrinsics.checkNotNullParameter(fullPath, "fullPath");
      NPKHelper.NPKPackage ret = null;
      File file = new File(fullPath);
      synchronized(NPKHelper.packageCache) {
         if (file.isFile() && file.exists()) {
            String absPath = file.getAbsolutePath();
            ret = NPKHelper.packageCache.get(absPath);
            // Reuse an already opened package for the same file
            if (ret == null) {
               long handle = SSNPK.openNPKPackage(absPath, projid, pkgid);
               if (handle != 0L) {
                  ret = new NPKHelper.NPKPackage(handle);
                  NPKHelper.packageCache.put(absPath, ret);
               }
            }
         }
      }

      return ret;
   }

   private SSNPKHelper() {
   }

   static {
      SSNPKHelper instance = new SSNPKHelper();
      INSTANCE = instance;
   }
}
