/*
 * Static front for the app's settings and a few UI helpers. init must run first: it stores the
 * application context used by the toasts and sets up the one AppPreferences that every get, set,
 * put and save method forwards to. initialize and prepare are aliases of init, as applyFullscreen,
 * setFullScreen and hideSystemUi are of applyImmersiveMode; setBoolean and putValue write a
 * boolean the same way.
 */
package kr.co.sysavan.bodlebookiap;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Toast;

import java.util.HashSet;

import kr.co.sysavan.bodlebookiap.utilities.AppPreferences;
import kr.co.sysavan.sspatcher.SSPatcher;

/**
 * The app's settings (kept in AppPreferences) and the small UI helpers used across the screens.
 */
public class UiUtils {
	/**
	 * Null until init runs; it then holds the application context, so the static field keeps no
	 * activity alive.
	 */
	private static Context context;
	/**
	 * One store for the whole app, created with the class and given its context by init.
	 */
	private static final AppPreferences preferences = new AppPreferences();

	public static void init(Context ctx) {
		context = ctx.getApplicationContext();
		preferences.initialize(context);
	}

	public static void initialize(Context ctx) {
		init(ctx);
	}

	public static void prepare(Context ctx) {
		init(ctx);
	}

	public static String loadSetting(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public static void saveSetting(String key, String value) {
		preferences.putString(key, value);
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public static void setBoolean(String key, boolean value) {
		preferences.putBoolean(key, value);
	}

	public static void putValue(String key, boolean value) {
		preferences.putBoolean(key, value);
	}

	public static int getInt(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}

	public static void setInt(String key, int value) {
		preferences.putInt(key, value);
	}

	public static long getLong(String key, long defaultValue) {
		return preferences.getLong(key, defaultValue);
	}

	public static void putLong(String key, long value) {
		preferences.putLong(key, value);
	}

	/**
	 * Toasts use the stored application context, so they need init to have run.
	 */
	public static void showToast(int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/** Package names of the apps installed on the device. */
	public static HashSet<String> getInstalledPackages(Context ctx) {
		HashSet<String> names = new HashSet<String>();
		// Flags 0 returns basic package information only; on recent Android versions package
		// visibility rules can limit which packages appear.
		for (PackageInfo info : ctx.getPackageManager().getInstalledPackages(0)) {
			names.add(info.packageName);
		}
		return names;
	}

	/** Hides the system bars; they come back for a while on a swipe from the edge. */
	public static void applyImmersiveMode(View decorView) {
		// The LAYOUT_ flags let content lie under the bars and keep its layout fixed when they
		// show, so the screen does not jump on a swipe.
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	public static void applyFullscreen(View decorView) {
		applyImmersiveMode(decorView);
	}

	public static void setFullScreen(View decorView) {
		applyImmersiveMode(decorView);
	}

	public static void hideSystemUi(View decorView) {
		applyImmersiveMode(decorView);
	}

	public static SSPatcher.NetworkMode getNetworkType() {
		return SSPatcher.inst().getNetworkMode();
	}
}
