/*
 * Tracks apps the user was sent off to install, and logs an "installed" app jump once the matching
 * package arrives. addPendingInstall appends a record of package name, execute URL and timestamp
 * to a JSON array. The array is stored as one string under "package_infos" in the private
 * "appjump" preferences. onReceive takes the package name from the intent's data URI and drops
 * records older than an hour. On the first record for that package, it removes the record, saves
 * the remaining list and logs the URL through AppJumpLogger.
 */
package kr.co.sysavan.bodlebookiap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import kr.co.sysavan.bodlebookiap.appjump.AppJumpLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageInstallReceiver extends BroadcastReceiver
{
    /** 이 시간이 지난 설치 대기 항목은 무시한다. */
    private static final long EXPIRY_MILLIS = 60 * 60 * 1000; // 1시간
    
    private static final String KEY_PACKAGE_NAME = "package_name";
    private static final String KEY_EXECUTE_URL = "execute_url";
    private static final String KEY_ADDED_TIME = "added_time";
    
    private static JSONArray loadPendingInstalls(Context context)
    {
        SharedPreferences pref = getPreferences(context);
        JSONArray array = null;
        try
        {
            // A missing key reads as the empty array "[]"; content that fails to parse leaves the
            // result null.
            array = new JSONArray(pref.getString("package_infos", "[]"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return array;
    }

    private static JSONArray filterUnexpired(JSONArray pendingInstalls)
    {
        JSONArray newArray = new JSONArray();
        long currentMillis = System.currentTimeMillis();
        try
        {
            // Keeps records younger than EXPIRY_MILLIS: one added 30 minutes ago has diff
            // 1,800,000 < 3,600,000 and stays. A record without added_time throws, ending the loop
            // with only the records kept so far.
            for (int i = 0, count = pendingInstalls.length(); i < count; i++)
            {
                JSONObject object = pendingInstalls.getJSONObject(i);
                long addedTime = object.getLong(KEY_ADDED_TIME);
                long diff = currentMillis - addedTime;
                if (diff < EXPIRY_MILLIS)
                {
                    newArray.put(object);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        return newArray;
    }
    
    public static void addPendingInstall(Context context, String packageName, String executeUrl)
    {
        try
        {
            JSONArray pendingInstalls = loadPendingInstalls(context);
            JSONObject pendingInstall = new JSONObject();
            pendingInstall.put(KEY_PACKAGE_NAME, packageName);
            pendingInstall.put(KEY_ADDED_TIME, System.currentTimeMillis());
            pendingInstall.put(KEY_EXECUTE_URL, executeUrl);
            // Duplicates are not checked, so one package can be queued twice; onReceive consumes
            // only the first match.
            pendingInstalls.put(pendingInstall);

            savePendingInstalls(context, pendingInstalls);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private static void savePendingInstalls(Context context, JSONArray pendingInstalls)
    {
        getPreferences(context).edit()
                .putString("package_infos", pendingInstalls.toString())
                .apply();
    }

    private static SharedPreferences getPreferences(Context context)
    {
        return context.getSharedPreferences("appjump", Context.MODE_PRIVATE);
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Uri data = intent.getData();
        // For a URI such as package:com.example.app, the scheme-specific part is the bare package
        // name.
        String packageName = data.getSchemeSpecificPart();

        JSONArray pendingInstalls = filterUnexpired(loadPendingInstalls(context));
        try
        {
            for (int i = 0, count = pendingInstalls.length(); i < count; i++)
            {
                JSONObject info = pendingInstalls.getJSONObject(i);
                String targetPackageName = info.getString(KEY_PACKAGE_NAME);
                if (packageName.equals(targetPackageName))
                {
                    // The list saved here is the filtered one, so expired records also leave
                    // storage, but only when a match is found.
                    pendingInstalls.remove(i);
                    savePendingInstalls(context, pendingInstalls);
                    String executeUrl = info.getString(KEY_EXECUTE_URL);
                    AppJumpLogger.logAppJump("installed", executeUrl);
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // Any failure inside the loop is only logged, and the stored list stays as it was.
            Log.e("bodlebook", "install check error");
        }
    }
}
