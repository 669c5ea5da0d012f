package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.UUID;
import java.util.regex.Pattern;

@d.ah(a = 1, b = {1, 4, 0}, c = {1, 0, 3}, d = "\u00002\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\u000e\n\u0002\b\u0003\n\u0002\u0018\u0002\n\u0002\b\u0006\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\u000b\n\u0002\b\u0002\n\u0002\u0010\u0002\n\0\b\u00c6\u0002\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002J\u000e\u0010\r\u001a\u00020\u00042\u0006\u0010\u000e\u001a\u00020\u000fJ\u0010\u0010\u0010\u001a\u00020\u00042\u0006\u0010\u000e\u001a\u00020\u000fH\u0002J\u0010\u0010\u0011\u001a\u00020\u00122\u0006\u0010\u0013\u001a\u00020\u0004H\u0007J\u0010\u0010\u0014\u001a\u00020\u00152\u0006\u0010\u000e\u001a\u00020\u000fH\u0007R\u000e\u0010\u0003\u001a\u00020\u0004X\u0082T\u00a2\u0006\u0002\n\0R\u000e\u0010\u0005\u001a\u00020\u0004X\u0086T\u00a2\u0006\u0002\n\0R\u000e\u0010\u0006\u001a\u00020\u0004X\u0082T\u00a2\u0006\u0002\n\0R\u0016\u0010\u0007\u001a\n \t*\u0004\u0018\u00010\b0\bX\u0082\u0004\u00a2\u0006\u0002\n\0R\u000e\u0010\n\u001a\u00020\u0004X\u0082T\u00a2\u0006\u0002\n\0R\u000e\u0010\u000b\u001a\u00020\u0004X\u0082T\u00a2\u0006\u0002\n\0R\u000e\u0010\f\u001a\u00020\u0004X\u0082\u000e\u00a2\u0006\u0002\n\0\u00a8\u0006\u0016", e = {"Lkr/co/sysavan/sspatcher/SSUDID;", "", "()V", "EXTERNAL_COMMON_PATH", "", "SHAREDDATA_KEY_UDID", "TAG", "UDIDPattern", "Ljava/util/regex/Pattern;", "kotlin.jvm.PlatformType", "UDID_FILE_NAME_EXTERNAL", "UDID_FILE_NAME_INTERNAL", "uniqueDeviceId", "getSSUDID", "c", "Landroid/content/Context;", "getUDIDFromOtherAppOrGenerate", "isValidSSUDID", "", "udid", "refreshForSharedData", "", "sspatcher_release"})
public final class SSUDID {
    public static final String SHAREDDATA_KEY_UDID = "SSUDID.ssudid";
    private static final String TAG = "sspatcher_ssudid";
    private static final String EXTERNAL_COMMON_PATH = "sysavan/.common";
    private static final String UDID_FILE_NAME_INTERNAL = "sspatcheruid";
    private static final String UDID_FILE_NAME_EXTERNAL = "sspatcheruidnew";
    public static final SSUDID INSTANCE = new SSUDID();
    private static String uniqueDeviceId = "";
    private static final Pattern UDIDPattern = Pattern.compile("^[0-9A-Za-z-]{4,}?$");

    private SSUDID() {
    }

    /**
     * UDID를 다른 앱에서 읽어오거나 또는 현재 앱 내부에서 생성한다.
     * (Cauition) synchronized 에 대해 주의!
     */
    public final synchronized String getSSUDID(Context c) {
        d.l.b.ak.g(c, "c");
        BaseContextHolder.Companion.setAppBaseContext(c);
        if (uniqueDeviceId.length() > 0) {
            return uniqueDeviceId;
        }
        boolean useExternal;
        try {
            if (c.getResources().getBoolean(R.bool.sspatcher_ssudid_use_external_force) || c.getResources().getBoolean(R.bool.sspatcher_ssudid_use_external_under_android_m) && Build.VERSION.SDK_INT < 23) {
                useExternal = true;
            } else {
                useExternal = false;
            }
        } catch (Exception e) {
            Logger.e(TAG, "", (Throwable) e);
            useExternal = false;
        }
        Logger.d(TAG, "Use external storage for saving SSUDID : " + useExternal);
        File privateLocalFile2 = MimeTypeUtils.getPrivateLocalFile2(EXTERNAL_COMMON_PATH);
        File file = new File(privateLocalFile2, UDID_FILE_NAME_INTERNAL);
        File sharedExternalFile2 = MimeTypeUtils.getSharedExternalFile2(EXTERNAL_COMMON_PATH);
        File file2 = new File(sharedExternalFile2, UDID_FILE_NAME_EXTERNAL);
        String readTextFromFile = MimeTypeUtils.readTextFromFile(file);
        if (readTextFromFile == null) {
            readTextFromFile = "";
        }
        String readTextFromFile2 = useExternal ? MimeTypeUtils.readTextFromFile(file2) : null;
        if (readTextFromFile2 == null) {
            readTextFromFile2 = "";
        }
        // Only the copies that are missing get written back.
        boolean writeInternal = true;
        String udid;
        if (isValidSSUDID(readTextFromFile)) {
            udid = readTextFromFile;
            if (readTextFromFile2.length() != 0) {
                useExternal = false;
            }
            writeInternal = false;
        } else if (isValidSSUDID(readTextFromFile2)) {
            udid = readTextFromFile2;
            useExternal = false;
        } else {
            udid = getUDIDFromOtherAppOrGenerate(c);
        }
        if (writeInternal) {
            privateLocalFile2.mkdirs();
            if (!MimeTypeUtils.writeTextToFile$default(file, udid, null, 4, null)) {
                Log.e(TAG, "It's failed to write UDID in internal storage");
            }
        }
        if (useExternal) {
            sharedExternalFile2.mkdirs();
            if (!MimeTypeUtils.writeTextToFile$default(file2, udid, null, 4, null)) {
                Log.e(TAG, "It's failed to write UDID in external storage");
            }
        }
        uniqueDeviceId = udid;
        SSInterProcessDataProvider.INSTANCE.setSharedValue(c, SHAREDDATA_KEY_UDID, uniqueDeviceId);
        Logger.d(TAG, "UDID : " + udid + " " + readTextFromFile + " " + readTextFromFile2);
        return udid;
    }

    private final String getUDIDFromOtherAppOrGenerate(Context context) {
        String querySSUDID = SSInterProcessDataProvider.INSTANCE.querySSUDID(context);
        Logger.d(TAG, "UDID from Other app : " + querySSUDID);
        if (querySSUDID.length() == 0) {
            Logger.d(TAG, "UDID is generated by using UUID");
            querySSUDID = UUID.randomUUID().toString();
            d.l.b.ak.c(querySSUDID, "UUID.randomUUID().toString()");
        }
        return querySSUDID;
    }

    @d.l.k
    public static final boolean isValidSSUDID(String udid) {
        d.l.b.ak.g(udid, "udid");
        if (udid.length() == 0) {
            return false;
        }
        try {
            return UDIDPattern.matcher((CharSequence) udid).matches();
        } catch (Exception e) {
            Logger.e(TAG, "", (Throwable) e);
            return false;
        }
    }

    /**
     * SharedData 를 사용하는 다른 앱들에서 UDID 값을 읽어 올 수 있도록 내부에 저장해둔다.
     */
    @d.l.k
    public static final synchronized void refreshForSharedData(Context c) {
        d.l.b.ak.g(c, "c");
        BaseContextHolder.Companion.setAppBaseContext(c);
        if (SSInterProcessDataProvider.INSTANCE.getSharedValue(c, SHAREDDATA_KEY_UDID).length() == 0) {
            String str = uniqueDeviceId;
            if (str.length() == 0) {
                File privateLocalFile2 = MimeTypeUtils.getPrivateLocalFile2(EXTERNAL_COMMON_PATH);
                str = MimeTypeUtils.readTextFromFile(new File(privateLocalFile2, UDID_FILE_NAME_INTERNAL));
                if (str == null) {
                    str = "";
                }
            }
            if (str.length() > 0) {
                SSInterProcessDataProvider.INSTANCE.setSharedValue(c, SHAREDDATA_KEY_UDID, str);
            }
        }
    }
}
