/*
 * Finds every activity that can take a share intent and orders them by a caller's list of package
 * names. It then either hands over the top one at once or lets the user pick from a list dialog.
 * rank turns an app into its place in that list, with every unlisted app ranked at the list's
 * size. deliver wraps the choice in an explicit copy of the intent before calling back.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user pick the app that sends a share intent. Apps named in the priority list come
 * first, in that order; without alwaysAsk the first of them installed is taken at once. The
 * callback gets the intent aimed at the chosen app (the caller starts it), or null on cancel.
 */
public class ShareHelper {

	public interface ShareCallback {
		void onShareResult(Activity activity, Intent sendIntent, int resultCode, String packageName);
	}

	/**
	 * theme: the dialog's theme (0 = default); title: the dialog's title, or null.
	 */
	public static void share(final Activity activity, final Intent intent, int theme, CharSequence title,
			String[] priority, boolean alwaysAsk, final ShareCallback callback) {
		PackageManager pm = activity.getPackageManager();
		final List<ResolveInfo> apps = new ArrayList<>(pm.queryIntentActivities(intent, 0));
		final List<String> order = Arrays.asList(priority);
		// List.sort is stable, so unlisted apps keep PackageManager's order; ranks lie in
		// 0..order.size(), so the subtraction cannot overflow.
		apps.sort((a, b) -> rank(order, a) - rank(order, b));

		if (apps.isEmpty()) {
			callback.onShareResult(activity, null, Activity.RESULT_CANCELED, null);
			return;
		}
		// Example: priority {a, b}, installed b and c: sorted b (1), c (2); rank 1 is below 2, so
		// b is delivered without a dialog.
		if (!alwaysAsk && rank(order, apps.get(0)) < order.size()) {
			deliver(activity, intent, apps.get(0), callback);
			return;
		}

		CharSequence[] labels = new CharSequence[apps.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = apps.get(i).loadLabel(pm);
		}
		new AlertDialog.Builder(activity, theme)
				.setTitle(title)
				.setItems(labels, (dialog, which) -> deliver(activity, intent, apps.get(which), callback))
				.setOnCancelListener(dialog -> callback.onShareResult(activity, null, Activity.RESULT_CANCELED, null))
				.show();
	}

	private static int rank(List<String> order, ResolveInfo app) {
		int i = order.indexOf(app.activityInfo.packageName);
		return i < 0 ? order.size() : i;
	}

	private static void deliver(Activity activity, Intent intent, ResolveInfo app, ShareCallback callback) {
		// The copy leaves the caller's intent untouched, and setClassName makes it explicit for
		// the chosen activity.
		Intent target = new Intent(intent);
		target.setClassName(app.activityInfo.packageName, app.activityInfo.name);
		callback.onShareResult(activity, target, Activity.RESULT_OK, app.activityInfo.packageName);
	}
}
