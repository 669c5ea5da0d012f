/*
 * Plain holders with public fields that other classes fill and read. Only WebData has behavior: it
 * reads a URL, a checksum and an optional size from a JSONObject, and it derives a local path from
 * the URL through BookDataManager.stripProductPrefix.
 */
package kr.co.sysavan.bodlebookiap;

import org.json.JSONException;
import org.json.JSONObject;

import kr.co.sysavan.sspatcher.Logger;

//-------------------------------------------------------------------------------------------------
//API 모델
//-------------------------------------------------------------------------------------------------
public class ApiModels {
    //=============================================================================================
    //WebData
    //=============================================================================================
    public static class WebData {
        public String url;
        public String checksum;
        /**
         * Stays 0 when the size key is absent or not numeric, because optInt falls back to 0.
         */
        public int size = 0;

        //url에 대응하는 로컬 파일 경로
        public String localPath;

        public static WebData fromJson(JSONObject json) {
            return fromJson(json, "url", "checksum", "size");
        }

        /**
         * key1 and key2 are required, since getString throws if either is missing. The catch logs
         * the error and returns a partly filled object instead of null. If key1 is missing, every
         * field stays unset. If key2 is missing, url is set but checksum and localPath stay null
         * and size stays 0.
         */
        public static WebData fromJson(JSONObject json, String key1, String key2, String key3) {
            WebData webData = new WebData();

            // Only the size key has a fallback; key1 and key2 are used as given.
            if (key3 == null)
                key3 = "size";

            try {
                webData.url = json.getString(key1);
                webData.checksum = json.getString(key2);
                webData.size = json.optInt(key3, 0);
                // This runs only after both strings were read, so localPath is null whenever
                // parsing failed.
                webData.localPath = BookDataManager.stripProductPrefix(webData.url);
            } catch (JSONException ex) {
                Logger.error("WebData", "", ex);
            }

            // Never null, so callers must check the fields rather than the reference.
            return webData;
        }
    }

    //=============================================================================================
    //ItemInfo
    //=============================================================================================
    public static class ItemInfo {
        public String name;
        public String url;
        public String checksum;
        public String localPath;
    }

    //=============================================================================================
    //IntPair
    //=============================================================================================
    public static class IntPair {
        public int first = 0;
        public int second = 0;
    }

    //=============================================================================================
    //PaidItem
    //=============================================================================================
    public static class PaidItem {
        public String code;
        public String productId;
        public String title;
        public String url;
    }

    //=============================================================================================
    //StringPair
    //=============================================================================================
    public static class StringPair {
        public String key, value;
    }
}
