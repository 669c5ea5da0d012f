package kr.co.sysavan.android_npk2;

import kotlin.Metadata;
import kotlin.jvm.JvmStatic;

/**
 * Low-level JNI(Native-Java) binding
 */
@Metadata(
   mv = {1, 4, 0},
   bv = {1, 0, 3},
   k = 1,
   d1 = {"\0 \n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\t\n\0\n\u0002\u0010\u000e\n\0\n\u0002\u0010\b\n\u0002\b\u0002\b\u00c6\u0002\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002J#\u0010\u0003\u001a\u00020\u00042\b\u0010\u0005\u001a\u0004\u0018\u00010\u00062\u0006\u0010\u0007\u001a\u00020\b2\u0006\u0010\t\u001a\u00020\bH\u0087 \u00a8\u0006\n"},
   d2 = {"Lkr/co/sysavan/android_npk2/SSNPK;", "", "()V", "openNPKPackage", "", "fullPath", "", "projid", "", "pkgid", "android_npk2_release"}
)
public final class SSNPK {
   @JvmStatic
   public static final native long openNPKPackage(String fullPath, int projid, int pkgid);

   public static final SSNPK INSTANCE;

   static {
      SSNPK instance = new SSNPK();
      INSTANCE = instance;
      System.loadLibrary("androidnpk2");
   }

   private SSNPK() {
   }
}
