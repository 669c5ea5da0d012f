/*
 * Builds a JSON record of an app jump (action name, execute URL and the current time from
 * SSWebLog) and appends it to SSWebLog; a JSONException drops the record silently.
 */
package kr.co.sysavan.bodlebookiap.appjump;

import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AppJumpLogger {
    private static final String TAG = "AppJump";

    public static void logAppJump(String name, String url) {
        try {
            JSONObject json = new JSONObject();
            json.put("event", "appjump");
            json.put("action", name);
            json.put("executeurl", url);
            json.put("time", SSWebLog.getStringTime());
            String str =json.toString();
            SSWebLog.getInstance().addLog(str);
        } catch (JSONException e) {}
    }
}
