/*
 * Holds string settings loaded from a JSON array of objects carrying a key "k", a value "v" and an
 * optional kind "vt". Two maps share the same keys: one for values and one for kinds. Typed
 * getters read the values, while getFile and getKeysByKind also filter by kind.
 */
package kr.co.sysavan.bodlebookiap;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kr.co.sysavan.sspatcher.Logger;

public class ConfigMap
{
    final static String TAG = "ConfigMap";
    protected HashMap<String, String> values = new HashMap<String, String>();
    protected HashMap<String, String> valueKinds = new HashMap<String, String>();

    public ConfigMap()
    {
    }

    /**
     * Both maps are cleared first, so nothing from an earlier load survives. Each element needs
     * "k", and a missing "v" becomes "". A bad element is logged and skipped while the rest still
     * load. For duplicate keys the later value wins, but an earlier kind stays if the later
     * element has no "vt".
     */
    public void load(JSONArray cmap)
    {
        values.clear();
        valueKinds.clear();

        for (int i = 0; i < cmap.length(); i++)
        {
            try
            {
                JSONObject item = cmap.getJSONObject(i);
                if (item == null)
                    continue;

                String key = item.getString("k");
                String value = item.optString("v", "");
                String valueKind = item.optString("vt", null);
                values.put(key, value);
                if (valueKind != null)
                {
                    valueKinds.put(key, valueKind);
                }
                Logger.debug(TAG, String.format("%s = %s", key, value));
            }
            catch (Exception e)
            {
                Log.e(TAG, "", e);
            }

        }
    }

    /**
     * Throws NumberFormatException when the key is missing or the value is not an integer.
     */
    public int getInt(String key)
    {
        return Integer.parseInt(values.get(key));
    }

    public String getString(String key)
    {
        return values.get(key);
    }

    public boolean hasKey(String key)
    {
        return values.containsKey(key);
    }

    public int getIntOrDefault(String key, int defValue)
    {
        String value = values.get(key);
        if (value == null)
        {
            return defValue;
        }
        // The default covers only a missing key; a present non-numeric value still throws.
        return getInt(key);
    }

    public String getStringOrDefault(String key, String defValue)
    {
        String value = values.get(key);
        if (value == null)
        {
            return defValue;
        }
        else
        {
            return value;
        }
    }

    /**
     * Splits on commas and trims each part, so "a, b ,c" gives a, b and c. A missing key gives an
     * empty array, but an empty value gives one empty string.
     */
    public String[] getStringArray(String key)
    {
        String value = getString(key);
        if (value == null)
        {
            return new String[0];
        }

        String[] arr = value.split(",");
        for (int i = 0; i < arr.length; i++)
        {
            arr[i] = arr[i].trim();
        }

        return arr;
    }

    /**
     * Returns null unless the key's kind is "file" in any letter case; the value is parsed as a
     * JSON object, and a parse failure is logged and also yields null.
     */
    public ApiModels.WebData getFile(String key)
    {
        if ("file".equalsIgnoreCase(valueKinds.get(key)))
        {
            String fileInfo = getStringOrDefault(key, null);
            ApiModels.WebData js = null;
            if (fileInfo != null)
            {
                try
                {
                    JSONObject jsonObj = new JSONObject(fileInfo);
                    js = ApiModels.WebData.fromJson(jsonObj);
                }
                catch (JSONException e)
                {
                    Logger.error(TAG, "", e);
                }
            }
            return js;
        }
        else
        {
            return null;
        }
    }

    /**
     * Kind matching ignores case; result order follows HashMap iteration and is not fixed.
     */
    public ArrayList<String> getKeysByKind(String kind)
    {
        ArrayList<String> keys = new ArrayList<String>();
        for (Map.Entry<String, String> e : valueKinds.entrySet())
        {
            if (kind.equalsIgnoreCase(e.getValue()))
            {
                keys.add(e.getKey());
            }
        }
        return keys;
    }

    // KAKAOGIFT
    public static final String KEY_KAKAO_GIFT_PREFIXES = "kakaogiftprefixes";

    // UI_THEME
    public static final String KEY_UI_THEME = "ui_theme";

    // SHOW_CAROL_NOTICE
    public static final String KEY_SHOW_CAROL_NOTICE = "show_carol_notice";


    @Deprecated
    public static class ValueKind
    {
        public static final int KIND_ONE = 1;
        public static final int KIND_TWO = 2;

    }

    // @deprecated store_mark
    @Deprecated
    public static final String KEY_STORE_MARK = "store_mark";

}
