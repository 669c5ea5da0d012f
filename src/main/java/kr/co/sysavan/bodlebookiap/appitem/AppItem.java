/*
 * Turns one JSON app entry into an AppItem and, for entries whose state has bit 2 set, checks the
 * device to decide whether the app counts as installed. parse reads the fields, trims the ids,
 * resolves url_scheme through the package manager and then rewrites state, so the is-methods
 * report what parse decided rather than the raw server value. Any exception during parsing or
 * lookup is logged and yields null.
 */
package kr.co.sysavan.bodlebookiap.appitem;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.HashSet;
import java.util.List;

import kr.co.sysavan.bodlebookiap.ApiModels;
import kr.co.sysavan.sspatcher.Logger;

import org.json.JSONObject;

public class AppItem {

    private static final String TAG = "Playground_AppItem";

    // state flags
    public static final int FLAG_1 = 1;
    public static final int FLAG_2 = 2;
    public static final int FLAG_4 = 4;
    public static final int FLAG_8 = 8;
    public static final int FLAG_16 = 16;
    public static final int FLAG_32 = 32; // recommended
    public static final int FLAG_64 = 64; // store_link
    public static final int FLAG_128 = 128;


    public static final int STATE_DEFAULT = FLAG_1; // 1
    public static final int STATE_LISTED = FLAG_2; // 2
    public static final int STATE_LISTED_DISABLED = FLAG_2 | FLAG_16; // 18
    public static final int STATE_LISTED_RECOMMENDED = FLAG_2 | FLAG_32; // 34
    public static final int STATE_LISTED_STORE_LINK = FLAG_2 | FLAG_64; // 66
    /**
     * Evaluates to 132, so both isPending and isInstalled are true for it.
     */
    public static final int STATE_PENDING_INSTALLED = FLAG_128 | FLAG_4; // pending + installed

    public String appId;
    public String bundleIdentifier;
    public String name;
    public ApiModels.WebData image;

    /**
     * Bit set read by the is-methods; parse defaults it to 1 when the JSON has no state.
     */
    public Integer state;
    public String urlScheme;
    /**
     * Launch intent, set only when parse found an activity for url_scheme or accepted a web link;
     * otherwise it stays null.
     */
    public Intent intent;

    /**
     * JSON 에서 앱 아이템을 파싱한다. 실패하면 null.
     * @param bundleIdentifiers 등록된 bundle id 리스트
     */
    public static AppItem parse(Application context, JSONObject json, HashSet<String> bundleIdentifiers) {
        AppItem item = new AppItem();
        try {
            item.appId = json.optString("app_id");
            item.bundleIdentifier = json.optString("bundle_identifier");
            item.image = ApiModels.WebData.fromJson(json, "image", "image_checksum", null);
            item.name = json.optString("name", "");
            item.state = json.optInt("state", 1);
            item.urlScheme = json.optString("url_scheme");

            if (item.appId != null) {
                item.appId = item.appId.trim();
            }
            if (item.bundleIdentifier != null) {
                item.bundleIdentifier = item.bundleIdentifier.trim();
            }

            // state 가 추천리스트에 해당하는 경우에만 편집한다.
            if ((item.state & 2) > 0) {

                // Starts true and is replaced by registered exactly on the paths that build no
                // launch intent.
                boolean installed = true;
                // Membership is exact and case-sensitive against the id as read from JSON, before
                // any rewrite below.
                boolean registered = bundleIdentifiers.contains(item.bundleIdentifier);

                if (item.urlScheme != null && item.urlScheme.length() > 0) {

                    Intent customIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.urlScheme));
                    // Flags 0 returns every activity that can handle the URI; only the first match
                    // is used below.
                    List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(customIntent, 0);

                    if (!list.isEmpty()) {

                        if (registered) {
                            // 기존 bundle_id와 url_scheme 이 일치하는 경우에만 처리
                            if (item.bundleIdentifier != null && item.bundleIdentifier.equalsIgnoreCase(list.get(0).activityInfo.packageName)) {
                                // Copies the package name as reported, so a stored id that differs
                                // only in case is normalized.
                                item.bundleIdentifier = list.get(0).activityInfo.packageName;
                                // Starting an activity from a non-Activity context such as the
                                // Application requires NEW_TASK.
                                customIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                item.intent = customIntent;
                            } else {
                                installed = registered;
                            }
                        } else {
                            // An unregistered app whose scheme resolves takes its package name
                            // from the handling activity.
                            item.bundleIdentifier = list.get(0).activityInfo.packageName;
                            customIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            item.intent = customIntent;
                        }

                    } else if (item.appId.isEmpty() && (item.urlScheme.startsWith("http") || item.urlScheme.startsWith("https"))) {

                        customIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        item.intent = customIntent;

                    } else {
                        installed = registered;
                    }

                } else {
                    installed = registered;
                }

                // Installed replaces the whole state with 4, dropping every other bit; otherwise
                // bit 8 is added. Example: 34 becomes 4 when installed and 42 when not.
                item.state = installed ? FLAG_4 : (item.state | FLAG_8);

            }

            return item;

        } catch (Exception ex) {
            Logger.error(TAG, "parseAppItem", ex);
        }
        return null;
    }

    /**
     * 설치된 게임인지
     */
    public boolean isInstalled() {
        // Checks bit 4, which parse sets for installed entries and STATE_PENDING_INSTALLED also
        // carries.
        return (state & FLAG_4) > 0;
    }

    public boolean isStoreLink() {
        return (state & FLAG_64) > 0;
    }

    public boolean isDisabled() {
        return (state & FLAG_16) > 0;
    }

    public boolean isPending() {
        return (state & FLAG_128) > 0;
    }

    public boolean isRecommended() {
        return (state & FLAG_32) > 0;
    }

}
