/*
 * Builds the data for a local notification from a push payload Bundle. The constructors and
 * factories wrap their input in a Bundle and pass it to applyBundle. applyBundle reads the plain
 * keys, fills icon ids and color from SSPushCore, then lets values in the sspush_json string
 * override them. It then falls back to the app label for a missing title and rewrites color-tagged
 * messages into font markup. toBundle writes the resulting fields back out.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import kr.co.sysavan.sspatcher.SharedAppContext;

/**
 * 로컬 알림을 생성하기 위한 메시지 정보. 번들 값과 sspush_json 을 분석하여 생성.
 */
public class PushMessage {
    /**
     * Defaults for fields that applyBundle may leave untouched; for example, imageUrl stays null
     * unless sspush_json is parsed.
     */
    public PushMessage() {
        msgId = "";
        badgeCount = 0;
        colorTagged = false;
        largeIconResId = 0;
        smallIconResId = 0;
        smallIconColor = 0xffffffff;
        imageUrl = null;
        title = null;
        message = "";
        campaignId = "";
        maxShowCount = 0;
        linkedPopupEventIdPrefix = "";
    }

    /**
     * A message from a notification payload (no sspush_json).
     */
    public PushMessage(String from, String title, String body, String imageUrl) {
        // this() runs first so that unset fields keep their defaults. from and imageUrl are
        // assigned after applyBundle, so they win over anything it set. An empty imageUrl is
        // stored as null.
        this();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("msg", body);
        applyBundle(SharedAppContext.get(), bundle);
        this.from = from;
        this.imageUrl = TextUtils.isEmpty(imageUrl) ? null : imageUrl;
    }

    /**
     * @return the message an sspush_json value describes, or null when it is missing or does not parse.
     */
    public static PushMessage fromJson(String sspushJson) {
        // A null or empty value returns null before any parsing.
        if (TextUtils.isEmpty(sspushJson))
            return null;
        PushMessage pushMessage = new PushMessage();
        Bundle bundle = new Bundle();
        bundle.putString("sspush_json", sspushJson);
        // The object is returned only when applyBundle reports that the JSON parsed.
        return pushMessage.applyBundle(SharedAppContext.get(), bundle) ? pushMessage : null;
    }

    public String from = "";
    public String planId = "";
    public String msgLang = "";
    public String method = "";
    public long receivedTs;
    public String msgId;
    public int badgeCount;
    public boolean colorTagged; // message contains "#colortxt#" marker.
    public int largeIconResId;
    public int smallIconResId;
    public int smallIconColor;
    public String imageUrl;
    public String title;
    public String message;
    public String campaignId;
    public int maxShowCount;
    public String linkedPopupEventIdPrefix;

    /**
     * Only counts when it is the very first text of the message.
     */
    static final String COLOR_TAG_MARKER = "#colortxt#";

    public static final String ASSET_URL_PREFIX = "file:///android_asset/";

    /**
     * The result of applyBundle is ignored here, so a message is returned even when sspushJson is
     * null or does not parse.
     */
    public static PushMessage create(Context context, String msgId, String title, String message, String sspushJson) {
        PushMessage pushMessage = new PushMessage();
        Bundle bundle = new Bundle();
        bundle.putString("msg_id", msgId);
        bundle.putString("title", title);
        bundle.putString("msg", message);
        bundle.putString("sspush_json", sspushJson);
        pushMessage.applyBundle(context, bundle);
        return pushMessage;
    }

    /**
     * The badge is written under badge_cnt, while applyBundle's plain-key path reads badge. from,
     * planId, msgLang, method and receivedTs are not written.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("msg_id", msgId);
        bundle.putInt("badge_cnt", badgeCount);
        bundle.putInt("large_icon_resid", largeIconResId);
        bundle.putInt("small_icon_resid", smallIconResId);
        bundle.putInt("small_icon_color_value", smallIconColor);
        bundle.putString("img_url", imageUrl);
        bundle.putString("title", title);
        bundle.putString("msg", message);
        bundle.putString("campaign_id", campaignId);
        bundle.putInt("max_show_cnt", maxShowCount);
        bundle.putString("linked_popup_event_id_prefix", linkedPopupEventIdPrefix);
        return bundle;
    }

    public boolean applyBundle(Context context, Bundle remoteMessageData) {
        PackageManager pm = context.getPackageManager();

        // A missing msg_id becomes an empty string so that later code sees a non-null id.
        msgId = remoteMessageData.getString("msg_id");
        if (msgId == null)
            msgId = "";

        message = remoteMessageData.getString("msg");
        if (message == null)
            message = "";

        title = remoteMessageData.getString("title");

        // A stored value of -1 or 0 means no custom large icon, so the app's own icon is used.
        int largeIcon = SSPushCore.getLargeIcon(context);
        if (-1 == largeIcon || 0 == largeIcon) {
            largeIcon = context.getApplicationInfo().icon;
        }
        largeIconResId = largeIcon;

        smallIconResId = SSPushCore.getSmallIcon(context);

        smallIconColor = SSPushCore.getSmallIconColor(context);

        // A numeric string such as "3" sets badgeCount to 3. A non-numeric value is swallowed and
        // leaves the previous count.
        try {
            String cntStr = remoteMessageData.getString("badge");
            if (null != cntStr && cntStr.length() > 0) {
                badgeCount = Integer.parseInt(cntStr);
            }
        } catch (Exception ignored) {
        }

        boolean sspushParsed = false;
        String gcmMsg = remoteMessageData.getString("sspush_json");
        // When present, the JSON overrides the plain keys. Each optX call falls back to the value
        // already held, so keys missing from the JSON keep the earlier value.
        if (gcmMsg != null) {
            try {
                JSONObject jo = new JSONObject(gcmMsg);
                badgeCount = jo.optInt("badge_cnt", badgeCount);
                imageUrl = jo.optString("img_url", null);
                title = jo.optString("title", title);
                message = jo.optString("msg", message);
                campaignId = jo.optString("campaign_id", "").trim();
                maxShowCount = jo.optInt("max_show_cnt", 0);
                linkedPopupEventIdPrefix = jo.optString("linked_popup_event_id_prefix", "");
                msgId = jo.optString("msg_id", msgId);
                planId = jo.optString("plan_id", "");
                msgLang = jo.optString("msg_lang", "");
                method = jo.optString("method", "");
                // recved_ts is in seconds; when it is absent, the current time in seconds is used.
                receivedTs = jo.optLong("recved_ts", System.currentTimeMillis() / 1000);
                sspushParsed = true;
            } catch (JSONException e) {
                // On a parse failure, fields assigned before the bad point keep their new values
                // and the method returns false.
                Log.e(SSPushCore.TAG, "", e);
            }
        }

        // Runs after the JSON step, so the app label is used only when neither source gave a
        // title.
        if (title == null) {
            title = context.getApplicationInfo().loadLabel(pm).toString();
        }

        title = title.trim();

        // The marker must open the message; a marker elsewhere is left as plain text.
        colorTagged = message.startsWith(COLOR_TAG_MARKER);
        if (colorTagged) {
            message = convertColorTags(message);
        }
        return sspushParsed;
    }

    /**
     * Convert '[xxxxxx]some text[-]' to '<font color=#xxxxxx>some text</font>'.
     * Below Android N the color tags are removed and only the text is kept.
     */
    private String convertColorTags(String message) {
        message = message.substring(COLOR_TAG_MARKER.length());
        String ret = message;
        // Tags are handled from the end backwards. Rewriting text after colorStart leaves earlier
        // indices valid for the next search.
        int itemEnd = ret.lastIndexOf("[-]");
        while (itemEnd > -1) {
            int itemStart = ret.lastIndexOf(']', itemEnd);
            int colorStart = ret.lastIndexOf('[', itemStart);
            // Requires exactly six characters between the brackets. For "[ff0000]Hi[-]",
            // colorStart=0, itemStart=7 and itemEnd=10, giving "<font color=#ff0000>Hi</font>" on
            // N and above, or just "Hi" below N.
            if (colorStart > -1 && itemStart > -1 && itemStart - colorStart == 7) {
                StringBuilder sb = new StringBuilder();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    sb.append(ret, 0, colorStart);
                    sb.append("<font color=#");
                    sb.append(ret, colorStart + 1, itemStart);
                    sb.append(">");
                    sb.append(ret, itemStart + 1, itemEnd);
                    sb.append("</font>");
                    // Appends any text after "[-]", which is three characters long.
                    if (ret.length() > itemEnd + 3)
                        sb.append(ret, itemEnd + 3, ret.length());
                } else {
                    sb.append(ret, 0, colorStart);
                    sb.append(ret, itemStart + 1, itemEnd);
                    if (ret.length() > itemEnd + 3)
                        sb.append(ret, itemEnd + 3, ret.length());
                }

                ret = sb.toString();
            }

            // The next search starts before this tag. When colorStart is -1, lastIndexOf returns
            // -1 and the loop ends.
            itemEnd = ret.lastIndexOf("[-]", colorStart);
        }
        return ret;
    }
}
