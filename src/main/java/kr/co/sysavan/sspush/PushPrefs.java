/*
 * Stores the push module's settings in one private SharedPreferences file, named by PREFS_NAME.
 * Every static accessor is synchronized on the class, so the read-compare-write in each IfChanged
 * setter is not interleaved with another accessor here. The setters write with apply and report
 * whether they wrote. The KEY_ constants name the entries other classes read and write, and
 * BooleanPref and LongPref bind a single key to these accessors through SharedAppContext.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.SharedPreferences;

import kr.co.sysavan.sspatcher.SharedAppContext;

class PushPrefs {
	public static final String KEY_TARGET_INTENT = "target_intent";
	public static final String KEY_PUSH_ON_OFF = "push_onoff";
	public static final String KEY_PAUSE_PUSH = "pause_push";
	public static final String KEY_BADGE_ENABLED = "badge_enabled";
	public static final String KEY_APPID_OLD_CMSID = "appid_old_cmsid";
	public static final String KEY_APP_VERSION = "app_version";
	public static final String KEY_DEVICE_UID = "device_uid";
	public static final String KEY_FCM_DEVICE_TOKEN = "fcm_device_token";
	public static final String KEY_DEVICE_NAME = "device_name";
	public static final String KEY_DEVICE_MODEL = "device_model";
	public static final String KEY_DEVICE_VERSION = "device_version";
	public static final String KEY_LANGUAGE = "langugage";
	public static final String KEY_TIMEZONE = "timezone";
	public static final String KEY_COUNTRY = "country";
	public static final String KEY_DIRTY = "dirty";
	public static final String KEY_REGISTER_COUNT = "register_cnt2";
	public static final String KEY_MSG_ID = "msg_id";
	public static final String KEY_NOTICENTER_APP_NAME = "noticenter_appname";
	public static final String KEY_NOTICENTER_ICON = "noticenter_icon";
	public static final String KEY_NOTICENTER_SMALL_ICON = "noticenter_small_icon";
	public static final String KEY_NOTICENTER_LARGE_AND_SMALL_ICON = "noticenter_use_large_and_small_icon";
	public static final String KEY_NOTICENTER_CIRCLE_COLOR = "noticenter_circle_color";
	public static final String KEY_PUSHCLIENT_CLASSNAME = "pushclient_classname";
	public static final String KEY_SSAPI_TOPICS = "ssapi_topics";
	public static final String KEY_SSAPI_TOPICS_FOR_SYSTEM = "ssapi_topics_for_system";
	private static final String PREFS_NAME = "kr.co.sysavan.sspush";
	
	
	/**
	 * Returns an empty string for a missing key, which callers test with TextUtils.isEmpty.
	 */
	static synchronized String getString(final Context context, final String key) {
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(key, "");
	}
	
	static synchronized boolean getBoolean(final Context context, final String key, final boolean defValue) {
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(key, defValue);
	}
	
	static synchronized int getInt(final Context context, final String key, final int defValue) {
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getInt(key, defValue);
	}
	
	static synchronized long getLong(final Context context, final String key, final long defValue) {
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getLong(key, defValue);
	}
	
	/**
	 * Each IfChanged setter reads with a default that differs from value (here value+1), so a
	 * missing key counts as changed and is written. Example: with no entry and value 5, the read
	 * gives 6, so 5 is written and true is returned; a second call reads 5 and returns false.
	 * apply updates memory at once and writes to disk in the background. At Integer.MAX_VALUE the
	 * default wraps to MIN_VALUE, which still differs.
	 */
	static synchronized boolean setIntIfChanged(final Context context, final String key, final int value) {
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings.getInt(key, value+1) != value) {
			final SharedPreferences.Editor editor = settings.edit();
			editor.putInt(key, value);
			editor.apply();
			return true;
		}
		return false;
	}
	
	static synchronized boolean setLongIfChanged(final Context context, final String key, final long value) {
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings.getLong(key, value+1) != value) {
			final SharedPreferences.Editor editor = settings.edit();
			editor.putLong(key, value);
			editor.apply();
			return true;
		}
		return false;
	}
	
	/**
	 * The default "NOT" + value is three characters longer than value, so it never equals it and a
	 * missing key is written. Example: with "abc" stored, value "abc" returns false; with ""
	 * stored, value "abc" is written.
	 */
	static synchronized boolean setStringIfChanged(final Context context, final String key, final String value) {
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (!settings.getString(key, "NOT" + value).equals(value)) {
			final SharedPreferences.Editor editor = settings.edit();
			editor.putString(key, value);
			editor.apply();
			return true;
		}
		return false;
	}
	
	/**
	 * Reading with !value as the default makes a missing key count as changed.
	 */
	static synchronized boolean setBooleanIfChanged(final Context context, final String key, final boolean value) {
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings.getBoolean(key, !value) != value) {
			final SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(key, value);
			editor.apply();
			return true;
		}
		return false;
	}

	/** A boolean setting of the SSPush facade; set returns whether the stored value changed. */
	static final class BooleanPref {
		private final String key;
		BooleanPref(String key) { this.key = key; }
		boolean get(boolean defValue) { return getBoolean(SharedAppContext.get(), key, defValue); }
		boolean set(boolean value) { return setBooleanIfChanged(SharedAppContext.get(), key, value); }
	}
	
	/**
	 * Binds one long setting to getLong and setLongIfChanged on the shared app context.
	 */
	static final class LongPref {
		private final String key;
		LongPref(String key) { this.key = key; }
		long get(long defValue) { return getLong(SharedAppContext.get(), key, defValue); }
		boolean set(long value) { return setLongIfChanged(SharedAppContext.get(), key, value); }
	}
	
	/**
	 * Each factory returns a new wrapper; these keys live in the same preferences file as the KEY_
	 * entries.
	 */
	static BooleanPref optedInPref() { return new BooleanPref("opted_in"); }
	static BooleanPref pushEnabledPref() { return new BooleanPref("push_enabled"); }
	static BooleanPref adAllowedPref() { return new BooleanPref("ad_allowed"); }
	static LongPref suppressedUntilPref() { return new LongPref("suppressed_until"); }
}
