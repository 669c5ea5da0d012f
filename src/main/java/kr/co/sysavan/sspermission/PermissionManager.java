/*
 * Process-wide holder for permission settings and lists used by PermissionActivity. It reads the
 * manifest's requested permissions and sorts them into required and optional lists using two
 * string-array resources. Boolean settings are kept in SharedPreferences through the activity set
 * with setActivity, which must be called before loading lists or checking the language.
 * finishOnFail is not stored there; it lives only in memory on the shared instance.
 */
package kr.co.sysavan.sspermission;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PermissionManager
{
    /**
     * Stored settings and their defaults when unset: show dialog true, request optional once
     * false, skip optional true.
     */
    private static final String KEY_SHOW_DIALOG = "SHOW_PERMISSION_DIALOG";
    private static final String KEY_REQUEST_OPTIONAL_ONCE = "REQUEST_OPTIONAL_PERMISSIONS_ONCE_AFTER_PERMISSION_DIALOG";
    private static final String KEY_SKIP_OPTIONAL = "SKIP_OPTIONAL_REQUEST";

    /**
     * Lowercase language codes for which the intro dialog is offered.
     */
    public static String[] SUPPORTED_LANGUAGES = new String[] { "ko" };

    // instance
    private static PermissionManager instance = null;
    private List<String> requiredPermissions;
    private List<String> optionalPermissions;
    /**
     * Lazily created shared instance; the setters below write through it, so even a separately
     * constructed manager changes the shared settings.
     */
    public static PermissionManager getInstance()
    {
        if(instance == null){
            instance = new PermissionManager();
        }
        return instance;
    }

    /**
     * Context for resources, package info and preferences; while it is null, preference reads
     * return the default and writes are dropped.
     */
    private Activity activity = null;
    private String getDeviceLanguage()
    {
        Locale locale;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android 7.0, the first entry of the locale list is the primary language.
            locale = (activity.getResources().getConfiguration().getLocales().get(0));
        } else {
            locale = activity.getResources().getConfiguration().locale;
        }
        // Lowercased with a fixed locale so the comparison does not depend on the device's case
        // rules.
        String langId = locale.getLanguage().toLowerCase(Locale.US);
        return langId;
    }

    public PermissionManager() {}

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setShowPermissionDialog(boolean bval) {
        PermissionManager.getInstance().putBooleanPref(KEY_SHOW_DIALOG, bval);
        // Turning the dialog off also sets skip-optional to false, so later rounds ask for
        // optional permissions.
        if (!bval) {
            PermissionManager.getInstance().putBooleanPref(KEY_SKIP_OPTIONAL, false);
        }
    }

    public boolean getBooleanPref(String key, boolean defaultValue)
    {
        if (activity == null) {
            return defaultValue;
        }
        // Each key gets its own preferences file named after the key, opened in private mode (0).
        SharedPreferences pref = activity.getSharedPreferences(key, 0);
        if(pref == null) {
            return defaultValue;
        }
        return pref.getBoolean(key, defaultValue);
    }

    // Splits the permissions declared in the manifest into the required and optional lists from resources.
    public void loadPermissionLists()
    {
        PackageManager pkgManager = activity.getPackageManager();
        PackageInfo packageInfo;
        try {
            // If the package lookup fails, the lists keep their previous contents, or stay null on
            // the first call.
            packageInfo = pkgManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        String[] requestedPermissions = packageInfo != null ? packageInfo.requestedPermissions : null;
        String[] packageRequiredPermissions = activity.getResources().getStringArray(R.array.permission_required);
        String[] packageOptionalPermissions = activity.getResources().getStringArray(R.array.permission_optional);

        requiredPermissions = new ArrayList<>();
        optionalPermissions = new ArrayList<>();
        // A manifest without permissions leaves both lists empty.
        if(requestedPermissions == null) {
            return;
        }
        for(String permission : requestedPermissions){
            // A permission named in both arrays counts as required, one in neither is ignored, and
            // list order follows the manifest; for example, manifest [CAMERA, INTERNET] with
            // required [CAMERA] and optional [] yields required [CAMERA] and optional [].
            if(Arrays.asList(packageRequiredPermissions).contains(permission)){
                requiredPermissions.add(permission);
            } else if(Arrays.asList(packageOptionalPermissions).contains(permission)){
                optionalPermissions.add(permission);
            }
        }
    }

    /**
     * apply makes the value visible to later reads in this process at once and writes it to disk
     * in the background.
     */
    public void putBooleanPref(String key, boolean value)
    {
        if(activity == null) {
            return;
        }
        SharedPreferences pref = activity.getSharedPreferences(key, 0);
        if(pref != null){
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null){
                editor.putBoolean(key, value);
                editor.apply();
            }
        }
    }

    public void setRequestOptionalOnce(boolean once)
    {
        PermissionManager.getInstance().putBooleanPref(KEY_REQUEST_OPTIONAL_ONCE, once);
    }

    /**
     * Returns the live list, not a copy; PermissionActivity copies it before filtering.
     */
    public List<String> getRequiredPermissions() {
        return requiredPermissions;
    }

    public void setSkipOptionalRequest(boolean bval)
    {
        PermissionManager.getInstance().putBooleanPref(KEY_SKIP_OPTIONAL, bval);
    }

    public List<String> getOptionalPermissions() {
        return optionalPermissions;
    }

    /**
     * Kept only in memory, so it is false again after the process restarts.
     */
    public void setFinishOnFail(boolean bval) {
        finishOnFail = bval;
    }

    public boolean isShowPermissionDialog() {
        return PermissionManager.getInstance().getBooleanPref(KEY_SHOW_DIALOG, true);
    }

    public boolean isRequestOptionalOnce() {
        return PermissionManager.getInstance().getBooleanPref(KEY_REQUEST_OPTIONAL_ONCE, false);
    }

    /**
     * With the default of true, optional permissions are skipped until
     * setSkipOptionalRequest(false) is called or a successful check clears the setting.
     */
    public boolean isSkipOptionalRequest() {
        return PermissionManager.getInstance().getBooleanPref(KEY_SKIP_OPTIONAL, true);
    }

    public boolean isFinishOnFail() {
        return finishOnFail;
    }

    /**
     * Runtime permissions exist from Android 6.0 (API 23).
     */
    public boolean isRuntimePermissionSupported() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        }
        return false;
    }

    public boolean isSupportedLanguage()
    {
        String lang = getDeviceLanguage();
        if(Arrays.asList(SUPPORTED_LANGUAGES).contains(lang)){
            return true;
        }
        return false;
    }

    public boolean finishOnFail = false;
}
