package kr.co.sysavan.sspush;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One scheduled local push: its id, when it fires (epoch millis), its text and the sspush_json
 * extra it carries.
 */
public class LocalPushItem {
    final int id;
    final long time;
    final String message;
    final String extra;

    LocalPushItem(int id, long time, String message, String extra) {
        this.id = id;
        this.time = time;
        this.message = message != null ? message : "";
        this.extra = extra != null ? extra : "";
    }

    static LocalPushItem fromData(JSONObject data) {
        return new LocalPushItem(data.optInt("id"), data.optLong("time"), data.optString("msg"), data.optString("extra"));
    }

    public JSONObject getData() {
        JSONObject data = new JSONObject();
        try {
            data.put("id", id);
            data.put("time", time);
            data.put("msg", message);
            data.put("extra", extra);
        } catch (JSONException ignored) {
        }
        return data;
    }
}
