/*
 * Registers or updates this device with the push server by POSTing its stored token and device
 * details as a form. sendSubscription checks the stored token and app id, builds the fields with
 * buildParams and schedules one SubscribeRequestTask on SSPushCore.handler. The task's
 * doInBackground sends the request on SSPushCore.executor and reports to the callback set by
 * setRequest.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import kr.co.sysavan.sspatcher.HttpClient;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.SSAsyncTask;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class SubscribeRequestTask extends SSAsyncTask<Long, Long, Long> {
	static final String TAG = SSPushCore.TAG;
	/**
	 * Shared by all calls: the last scheduled run, which is cancelled when a newer request arrives
	 * so only the latest task executes.
	 */
	private static Runnable pendingRetry;
	
	private static final String SERVER_URL = "https://notification-server.example";
	private HashMap<String, String> params = null;
	private String url = "";
	private SubscribeCallback callback = null;
	
	public interface SubscribeCallback {
		void onResponse(boolean success, Response response);
	}
	
	/**
	 * Collects the form fields; preferences that were never stored become empty strings. The
	 * status field is "active" or "uninstalled" depending on SSPushCore.isActive, so the same
	 * request reports both states.
	 */
	static HashMap<String, String> buildParams(Context ctx, final String method, final String devicetoken) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("method", method);
		params.put("language", PushPrefs.getString(ctx, PushPrefs.KEY_LANGUAGE));
		params.put("country", PushPrefs.getString(ctx, PushPrefs.KEY_COUNTRY));
		params.put("timezone", PushPrefs.getString(ctx, PushPrefs.KEY_TIMEZONE));
		params.put("devicetoken", devicetoken);
		params.put("deviceuid", PushPrefs.getString(ctx, PushPrefs.KEY_DEVICE_UID));
		params.put("appversion", PushPrefs.getString(ctx, PushPrefs.KEY_APP_VERSION));
		params.put("devicename", PushPrefs.getString(ctx, PushPrefs.KEY_DEVICE_NAME));
		params.put("devicemodel", PushPrefs.getString(ctx, PushPrefs.KEY_DEVICE_MODEL));
		params.put("deviceversion", PushPrefs.getString(ctx, PushPrefs.KEY_DEVICE_VERSION));
		
		boolean isActive = SSPushCore.isActive(ctx);
		params.put("status", isActive ? "active" : "uninstalled");
		
		return params;
	}
		
	/**
	 * tokenKey names the preference that holds the device token, and nothing is sent while that
	 * token or the app id is empty. On success the dirty flag is cleared. When push is not active,
	 * the stored token is also emptied, so later calls skip sending until a new token is stored.
	 * The method is synchronized so swaps of pendingRetry do not interleave.
	 */
	public static synchronized void sendSubscription(final Context context, final String method, final String tokenKey) {
		final String deviceToken = PushPrefs.getString(context, tokenKey);
		final String appid = PushPrefs.getString(context, PushPrefs.KEY_APPID_OLD_CMSID);
		if (TextUtils.isEmpty(deviceToken) || TextUtils.isEmpty(appid)) {
			Logger.log(TAG, "sendToSSPushServer : deviceToken or appid is empty");
			return;
		}
		
		final HashMap<String, String> params = buildParams(context, method, deviceToken);
		
		// Example: app id "42" gives the server URL followed by "/42/subscribe/".
		final String url = serverUrl() + "/" + appid + "/" + "subscribe" + "/";
		final SubscribeRequestTask task = new SubscribeRequestTask();
		task.setRequest(url, params, new SubscribeCallback() {
			@Override public void onResponse(boolean success, Response response) {
				if (success) {
					Logger.log(TAG, "sendToSSPushServer request success");
					PushPrefs.setBooleanIfChanged(context, PushPrefs.KEY_DIRTY, false);
					if (!SSPushCore.isActive(context)) {
						PushPrefs.setStringIfChanged(context, tokenKey, "");
					}
				} else {
					if (response != null) {
						Logger.log(TAG, "sendToSSPushServer request error: errorCode = " + response.code());
					}
				}
			}
		});
		
		SSPushCore.handler.removeCallbacks(pendingRetry);
		pendingRetry = new Runnable() {
				@Override public void run() {
					task.execute(SSPushCore.executor);
				}
			};
		
		// 약간의 지연을 두어, 연달아 들어온 sendToSSPushServer 요청을 하나로 합친다.
		SSPushCore.handler.postDelayed(pendingRetry, 100);
	}
	
	/**
	 * The notification server of the push settings (SSPush's config); SERVER_URL until they are set up.
	 */
	private static String serverUrl() {
		try {
			return SSPush.INSTANCE.getConfig().getServerUrl();
		} catch (RuntimeException e) {
			return SERVER_URL;
		}
	}
	
	/**
	 * Sends nothing unless setRequest ran first. The call blocks on this background thread, and
	 * the callback runs here rather than on the main thread; success means isSuccessful, an HTTP
	 * code from 200 to 299. Any exception reports failure with a null response, and exceptions
	 * from that callback are ignored. The method returns null on every path.
	 */
	@Override protected Long doInBackground(Long... params) {
		if (this.params == null) {
			return null;
		}
		
		try {
			final FormBody.Builder builder = new FormBody.Builder();
			for (String key : this.params.keySet()) {
				builder.add(key, this.params.get(key));
			}
			
			final OkHttpClient client = HttpClient.getDefaultClient();
			
			final Request.Builder requestBuilder = new Request.Builder().url(this.url);
			requestBuilder.post(builder.build());
			
			final Request request = requestBuilder.build();
			final Response response = client.newCall(request).execute();
			
			callback.onResponse(response.isSuccessful(), response);
		} catch (Exception e) {
			Logger.error(TAG, "", e);
			try {
				callback.onResponse(false, null);
			} catch (Exception e1) {}
		}
		
		return null;
	}
	
	/**
	 * Must be called before execute, because it supplies the URL, form fields and callback that
	 * doInBackground reads.
	 */
	public void setRequest(final String url, final HashMap<String, String> params, final SubscribeCallback callback) {
		this.params = params;
		this.url = url;
		this.callback = callback;
	}
}
