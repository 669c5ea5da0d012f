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
   d1 = {"\u00000\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\u0002\n\0\n\u0002\u0010\t\n\u0002\b\u0002\n\u0002\u0010\u000e\n\0\n\u0002\u0010\b\n\u0002\b\u000b\n\u0002\u0010\u0012\n\u0002\b\u0003\b\u00c6\u0002\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002J\u0011\u0010\u0003\u001a\u00020\u00042\u0006\u0010\u0005\u001a\u00020\u0006H\u0087 J\u0019\u0010\u0007\u001a\u00020\u00062\u0006\u0010\u0005\u001a\u00020\u00062\u0006\u0010\b\u001a\u00020\tH\u0087 J\u0011\u0010\n\u001a\u00020\u000b2\u0006\u0010\f\u001a\u00020\u0006H\u0087 J\u0011\u0010\r\u001a\u00020\u000b2\u0006\u0010\f\u001a\u00020\u0006H\u0087 J\u0011\u0010\u000e\u001a\u00020\u000b2\u0006\u0010\f\u001a\u00020\u0006H\u0087 J1\u0010\u000f\u001a\u00020\u00062\u0006\u0010\u0010\u001a\u00020\t2\u0006\u0010\u0011\u001a\u00020\u000b2\u0006\u0010\u0012\u001a\u00020\u000b2\u0006\u0010\u0013\u001a\u00020\u000b2\u0006\u0010\u0014\u001a\u00020\u000bH\u0087 J+\u0010\u0015\u001a\u00020\u000b2\u0006\u0010\f\u001a\u00020\u00062\b\u0010\u0016\u001a\u0004\u0018\u00010\u00172\u0006\u0010\u0018\u001a\u00020\u000b2\u0006\u0010\u0019\u001a\u00020\u000bH\u0087 \u00a8\u0006\u001a"},
   d2 = {"Lkr/co/sysavan/android_npk2/NPK;", "", "()V", "closeNPKPackage", "", "pkgHandle", "", "getEntity", "path", "", "getEntityOffsetInPackage", "", "entityHandle", "getEntityReadySize", "getEntitySize", "openNPKPackage", "fullPath", "k1", "k2", "k3", "k4", "readEntity", "outBytes", "", "offset", "size", "android_npk2_release"}
)
public final class NPK {
   @JvmStatic
   public static final native long openNPKPackage(String fullPath, int k1, int k2, int k3, int k4);

   @JvmStatic
   public static final native long getEntity(long pkgHandle, String path);

   @JvmStatic
   public static final native int getEntitySize(long entityHandle);

   @JvmStatic
   public static final native int getEntityOffsetInPackage(long entityHandle);

   @JvmStatic
   public static final native int getEntityReadySize(long entityHandle);

   @JvmStatic
   public static final native int readEntity(long entityHandle, byte[] outBytes, int offset, int size);

   @JvmStatic
   public static final native void closeNPKPackage(long pkgHandle);

   public static final NPK INSTANCE;

   static {
      NPK instance = new NPK();
      INSTANCE = instance;
      System.loadLibrary("androidnpk2");
   }

   private NPK() {
   }
}
