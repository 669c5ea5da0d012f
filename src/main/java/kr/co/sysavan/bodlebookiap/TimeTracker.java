/*
 * Uses static state to log the time between successive trackElapsed calls to the web log. A zero
 * timestamp marks the first call, which only records the time.
 */
package kr.co.sysavan.bodlebookiap;

import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONException;
import org.json.JSONObject;

class TimeTracker
{
    public static long lastTimestamp;

    public static boolean enabled;

    public static void trackElapsed()
    {
        long oldTimestamp = lastTimestamp;
        long now = System.currentTimeMillis();

        if (oldTimestamp == 0)
        {
            lastTimestamp = now;
        }
        else
        {

            long elapsedTime = now - lastTimestamp;
            lastTimestamp = now;

            try
            {
                JSONObject info = new JSONObject();
                info.put("event", "tts");
                info.put("time", SSWebLog.getStringTime());
                // Elapsed time is logged in whole seconds by integer division, so 2999 ms logs 2.
                info.put("stime", elapsedTime / 1000);
                SSWebLog.getInstance().addLog(info.toString());
            }
            catch (JSONException e)
            {
            }
        }
    }
}
