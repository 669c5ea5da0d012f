/*
 * send packs the message, the link, the app identity and a JSON metainfo object into the query of
 * the link URI and asks the system to view it. isAvailable asks the package manager whether any
 * activity resolves that URI.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Sends a link message through the chat app: a kakaolink:// URI viewed by that app. Without the
 * app nothing handles the URI and isAvailable() is false.
 */
public class KakaoLinkSender {
	private static final String LINK_URI = "kakaolink://sendurl";
	private static final String API_VERSION = "2.0";

	/**
	 * The first context given to getInstance is kept for the life of the process; later contexts
	 * are ignored.
	 */
	private static KakaoLinkSender instance;
	private final Context context;

	private KakaoLinkSender(Context context) {
		this.context = context;
	}

	public static KakaoLinkSender getInstance(Context context) {
		if (instance == null) {
			instance = new KakaoLinkSender(context);
		}
		return instance;
	}

	public boolean isAvailable() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK_URI));
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	/**
	 * url: the link shown with the message; metaInfo: one map per platform (os, devicetype,
	 * installurl, executeurl).
	 */
	public void send(Activity activity, String url, String message, String appId, String appVersion,
			String appName, String encoding, List<Map<String, String>> metaInfo) throws UnsupportedEncodingException {
		// Each map becomes one JSON object, in order; the array goes under the metainfo key.
		JSONArray infos = new JSONArray();
		for (Map<String, String> info : metaInfo) {
			infos.put(new JSONObject(info));
		}
		JSONObject meta = new JSONObject();
		try {
			meta.put("metainfo", infos);
		} catch (org.json.JSONException e) {
			// Rethrown unchecked, so only UnsupportedEncodingException is declared.
			throw new IllegalArgumentException(e);
		}

		// Each free-text value is URL-encoded with the caller's encoding, which must name a
		// charset the platform supports or URLEncoder throws UnsupportedEncodingException. apiver
		// and type are fixed.
		String uri = LINK_URI
				+ "?msg=" + URLEncoder.encode(message, encoding)
				+ "&url=" + URLEncoder.encode(url, encoding)
				+ "&appid=" + URLEncoder.encode(appId, encoding)
				+ "&appver=" + URLEncoder.encode(appVersion, encoding)
				+ "&appname=" + URLEncoder.encode(appName, encoding)
				+ "&apiver=" + API_VERSION
				+ "&type=app"
				+ "&metainfo=" + URLEncoder.encode(meta.toString(), encoding);
		// With no app to handle the URI this throws ActivityNotFoundException, so isAvailable can
		// be checked first.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}
}
