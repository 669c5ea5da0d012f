/*
 * Turns a received PushMessage into a system notification and keeps track of what was shown.
 * handlePush is the main path. It drops paused, null or repeated messages and applies the
 * per-campaign show limit through shouldShowMessage. It then builds the notification with icons,
 * tap intents and a text or picture style, and hands it to showNotification, which posts it,
 * updates the badge through reportDelivery and briefly holds a wake lock. A picture comes from a
 * cache file, from a download decoded on SSPushCore.executor and posted back through
 * SSPushCore.handler, or from an asset or content Uri.
 */
package kr.co.sysavan.sspush;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import kr.co.sysavan.sscore.ActivityTracker;
import kr.co.sysavan.sspatcher.FileHelper2;
import kr.co.sysavan.sspatcher.LiteFileDownloadManager;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.SSAppProperty;
import kr.co.sysavan.sspatcher.SSAsyncTask;
import kr.co.sysavan.sspatcher.SSInterProcessDataProvider;
import kr.co.sysavan.sspatcher.SharedAppContext;

import org.json.JSONArray;

public class PushNotifier {
	static final String TAG = SSPushCore.TAG;
	
	private static final int DEFAULT_IMPORTANCE = 4;
	
	
	/**
	 * Lifecycle callbacks whose only work is in onActivityCreated; every other callback is empty.
	 */
	static class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {
		@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			final Intent intent = activity.getIntent();
			if (intent == null)
				return;
			
			final Bundle bundle = intent.getExtras();
			// The SSPushHandled extra is set below once parsing succeeds, even when no popup
			// prefix is found, so a later creation with the same intent object skips the parse.
			final boolean pushHandled = intent.getBooleanExtra("SSPushHandled", false);
			if (bundle != null && !pushHandled) {
				final PushMessage pushMessage = new PushMessage();
				try {
					// The prefix and its expiry are stored only when applyBundle succeeds and
					// yields a non-empty prefix. handlePush stores the same pair when the message
					// arrives, so opening the app from the message refreshes the expiry.
					if (pushMessage.applyBundle(activity, bundle) &&
						! TextUtils.isEmpty(pushMessage.linkedPopupEventIdPrefix)) {
						Log.d(TAG, "Set LinkedPopupEventIdPrefix = " + pushMessage.linkedPopupEventIdPrefix);
						SSAppProperty.setAppProperty(activity, "sspatcher_linked_popup_event_id_prefix", pushMessage.linkedPopupEventIdPrefix);
						// 24 hours in milliseconds, 86,400,000. The L on the last factor makes the
						// product a long, and the stored expiry is the current time plus that,
						// written as a decimal string.
						final long ONE_DAY = 1000 * 60 * 60 * 24L;
						SSAppProperty.setAppProperty(activity, "sspatcher_linked_popup_expired_time", String.valueOf(System.currentTimeMillis() + ONE_DAY));
					}
					intent.putExtra("SSPushHandled", true);
				} catch (Exception e) {
					// A failure in parsing or storing is logged and leaves the intent unmarked, so
					// the next creation with that intent tries again.
					Log.e(TAG,"", e);
				}
			}
		}
		@Override public void onActivityPaused(Activity activity) {
		}
		@Override public void onActivityResumed(Activity activity) {
		}
		@Override public void onActivityStarted(Activity activity) {
		}
		@Override public void onActivityStopped(Activity activity) {
		}
		@Override public void onActivityDestroyed(Activity activity) {
		}
		@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}
	}
	
	static void initialize() {
	}
	
	/**
	 * A message received by a push service (SSPushServiceFCM): handled as {@link #handlePush}.
	 */
	public static void showNotification(final PushMessage pushMessage, final int notifyId, final Bundle intentExtras, final String pushClientClassName) {
		handlePush(SharedAppContext.get(), pushMessage, notifyId, intentExtras, pushClientClassName);
	}
	
	/**
	 * Posts the finished notification under notifyId, replacing any shown notification with the
	 * same id. Unless SSPushCore.notifyAlways is set, nothing is posted while an app activity is
	 * in the foreground, and the badge and wake lock steps are skipped too.
	 */
	protected static void showNotification(final Notification notification, final int notifyId, final Context context, final String pushClientClassName, final PushMessage pushMessage) {
		if (! SSPushCore.notifyAlways) {
			if (ActivityTracker.isActivityRunningOnForeground()) {
				return;
			}
		}
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.notify(notifyId, notification);
			
			// Delivery side effects run only after notify, and only when the NotificationManager
			// was available.
			reportDelivery(context, pushMessage, pushClientClassName);
			
			acquireWakeLock(context, pushMessage);
		}
	}
	
	/**
	 * Holds a wake lock tagged with the package name plus ":sspush" for about 5000 ms after a
	 * notification is posted. The lock is acquired without a timeout, so the delayed runnable on
	 * SSPushCore.handler is what releases it. When acquire fails the lock becomes null and the
	 * runnable does nothing.
	 */
	protected static void acquireWakeLock(final Context context, final PushMessage pushMessage) {
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = null;
		if(pm != null) {
			wl = pm.newWakeLock((PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK) , context.getPackageName() + ":sspush");
			if(wl != null) {
				try {
					wl.acquire();
				}
				catch (SecurityException e) {
					// Thrown when the app lacks the WAKE_LOCK permission; the notification has
					// already been posted and stays.
					Logger.error(TAG, "WAKE_LOCK permission missed", e);
					wl = null;
				} catch (Throwable e) {
					// For other failures the lock is released right away instead of waiting for
					// the delayed release.
					Logger.error(TAG, "WAKE_LOCK exception", e);
					try {
						if (wl != null) {
							wl.release();
							wl = null;
						}
					} catch (Throwable e1) { wl = null; }
				}
			}
		}
		final PowerManager.WakeLock finalLock = wl;
		SSPushCore.handler.postDelayed(new Runnable() {
			@Override public void run() {
				try {
					// Errors from release are ignored.
					if(finalLock != null) {
						finalLock.release();
					}
				} catch(Throwable e) {
				}
			}
		}, 5000);
	}
	
	/**
	 * Order matters here. The pause and null checks come first, then the duplicate check against
	 * the last stored message id, then that id is stored, then the campaign limit is applied. A
	 * message refused by the campaign limit is therefore still remembered as seen. When a picture
	 * must be downloaded, display finishes later on another thread and this method returns first.
	 */
	public static void handlePush(Context context, PushMessage pushMessage, int notifyId, Bundle intentExtras, String pushClientClassName) {
		if (SSPushCore.isPushPaused(context))
			return;
		
		if (pushMessage == null)
			return;
		
		// Only the single most recent msgId is kept, compared without case. An empty stored id
		// never matches, so the first message passes. Example: with "A1" stored, an incoming "a1"
		// is dropped, but an older id arriving after a newer one is shown again.
		final String oldMsgId = PushPrefs.getString(context, PushPrefs.KEY_MSG_ID);
		if (!TextUtils.isEmpty(oldMsgId) && oldMsgId.equalsIgnoreCase(pushMessage.msgId)) {
			return;
		}
		
		PushPrefs.setStringIfChanged(context, PushPrefs.KEY_MSG_ID, pushMessage.msgId);
		
		// The limit applies only to messages with a campaign id and a positive maxShowCount; all
		// others skip shouldShowMessage and its history write.
		if (! TextUtils.isEmpty(pushMessage.campaignId)) {
			if (pushMessage.maxShowCount > 0) {
				if (! shouldShowMessage(context, pushMessage))
					return;
			}
		}
	
		final String defaultChannelId = context.getString(R.string.sspush_default_notification_channel_id);
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, defaultChannelId);
		
		// From API 21, a valid small icon (neither -1 nor 0) is used with its tint color, and the
		// large icon is added only when large icons are enabled. Otherwise the large icon resource
		// serves as both icons. Below 21 only the large icon resource is set, as the small icon.
		if (Build.VERSION.SDK_INT >= 21) {
			if (pushMessage.smallIconResId != -1 && pushMessage.smallIconResId != 0) {
				if (SSPushCore.isLargeIconEnabled(context)) {
					Bitmap bm = BitmapFactory.decodeResource(context.getResources(), pushMessage.largeIconResId);
					if (bm != null) {
						builder.setLargeIcon(bm);
					}
				}
				builder.setSmallIcon(pushMessage.smallIconResId);
				builder.setColor(pushMessage.smallIconColor);
			} else {
				Bitmap bm = BitmapFactory.decodeResource(context.getResources(), pushMessage.largeIconResId);
				if (bm != null) {
					builder.setLargeIcon(bm);
				}
				builder.setSmallIcon(pushMessage.largeIconResId);
			}
		} else {
			builder.setSmallIcon(pushMessage.largeIconResId);
		}
		
		// DEFAULT_ALL includes vibration, which needs the VIBRATE permission; without that
		// permission only sound and lights are requested.
		boolean hasVibratePermission = context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED;
		builder.setDefaults(hasVibratePermission ? Notification.DEFAULT_ALL : (Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS));
		
		final Intent intent;
		// The class to open is the stored push client class, or the launcher activity of this
		// package when none is stored.
		String pushClientClassCandidate = SSPushCore.getPushClientClassName(context);
		
		PackageManager packageManager = context.getPackageManager();
		intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setAction(Intent.ACTION_MAIN);
		
		String knownPushClassCandidate = intent.getComponent().getClassName();
		if (TextUtils.isEmpty(pushClientClassCandidate)) {
			pushClientClassCandidate = knownPushClassCandidate;
		}
		
		Intent targetIntent;
		// Falls back in steps when a class cannot be loaded: first the launcher class, then the
		// launch intent itself. After any fallback the candidate name becomes the launcher class
		// name, which is what reaches showNotification and reportDelivery.
		try {
			targetIntent = new Intent(context, Class.forName(pushClientClassCandidate));
		} catch (ClassNotFoundException e) {
			try {
				targetIntent = new Intent(context, Class.forName(knownPushClassCandidate));
			} catch (ClassNotFoundException e1) {
				targetIntent = intent;
				Log.e(TAG,"", e1);
			}
			pushClientClassCandidate = knownPushClassCandidate;
		}
		// CLEAR_TOP with SINGLE_TOP reuses a running instance of the target and removes activities
		// above it, so a tap does not stack a second copy. NEW_TASK lets the activity start from
		// outside an activity context.
		targetIntent.setFlags(
			Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_NEW_TASK);
		if (intentExtras != null) {
			targetIntent.putExtras(intentExtras);
		}
		
		// Stores the linked popup prefix with a 24-hour expiry as soon as the message arrives, the
		// same pair ActivityLifecycleHandler stores when an activity opens with it.
		if (!TextUtils.isEmpty(pushMessage.linkedPopupEventIdPrefix)) {
			SSAppProperty.setAppProperty(context, "sspatcher_linked_popup_event_id_prefix", pushMessage.linkedPopupEventIdPrefix);
			final long ONE_DAY = 1000 * 60 * 60 * 24L;
			SSAppProperty.setAppProperty(context, "sspatcher_linked_popup_expired_time", String.valueOf(System.currentTimeMillis() + ONE_DAY));
		}
		
		// The tap opens the app (targetIntent) with the click activity above it, which logs the click and
		// closes. Each notification keeps its own tap intent (request code = notification id).
		final Intent clickIntent = new Intent(context, SSPushNotificationClickedActivity.class);
		if (intentExtras != null) {
			clickIntent.putExtras(intentExtras);
		}
		builder.setAutoCancel(true);
		if (! TextUtils.isEmpty(pushMessage.title)) {
			builder.setContentTitle(pushMessage.title);
		}
		builder.setContentText(pushMessage.message);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
		// request code, so a reused notifyId updates the tap target instead of keeping the old
		// extras. FLAG_IMMUTABLE makes the intents unchangeable by whoever sends the pending
		// intent.
		builder.setContentIntent(PendingIntent.getActivities(context, notifyId, new Intent[] {targetIntent, clickIntent},
			PendingIntent.FLAG_IMMUTABLE |
				PendingIntent.FLAG_UPDATE_CURRENT));
		
		// Without an imageUrl the message uses BigTextStyle, so long text can be expanded.
		if (TextUtils.isEmpty(pushMessage.imageUrl)) {
			NotificationCompat.BigTextStyle bigTTextStyle = new NotificationCompat.BigTextStyle(builder);
			if (! TextUtils.isEmpty(pushMessage.title)) {
				bigTTextStyle.setBigContentTitle(pushMessage.title);
			}
			applyMessageText(bigTTextStyle, pushMessage);
			final Notification notification = bigTTextStyle.build();
			showNotification(notification, notifyId, context, pushClientClassCandidate, pushMessage);
		} else {
			// The "http" prefix also matches https. Pictures come from the cached file first, then
			// from a download; any other scheme is read locally by loadBitmap.
			if (pushMessage.imageUrl.startsWith("http")) {
				// The cache name depends only on the URL, so every message with the same URL
				// reuses the file.
				final File cacheFile = getCacheFile(context, pushMessage.imageUrl);
				if (cacheFile.exists()) { // 캐시된 이미지를 사용
					try {
						final Bitmap preBitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
						NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder);
						if (! TextUtils.isEmpty(pushMessage.title)) {
							bigPictureStyle.setBigContentTitle(pushMessage.title);
						}
						applyMessageText(bigPictureStyle, pushMessage);
						bigPictureStyle.bigPicture(preBitmap);
						final Notification notification = bigPictureStyle.build();
						showNotification(notification, notifyId, context, pushClientClassCandidate, pushMessage);
						Logger.info(TAG, "notify from cached image");
						return;
					} catch (Throwable e) {
						Logger.error(TAG, "", e);
						// A cached file that fails to decode or build is deleted, and the code
						// falls through to download it again.
						cacheFile.delete();
					}
				}
				
				// Copies the candidate into a final local so the anonymous classes below can use
				// it.
				final String pushClientClass = pushClientClassCandidate;
				final LiteFileDownloadManager downloader = new LiteFileDownloadManager(pushMessage.imageUrl);
				downloader.setOnDownloadCompleteListener(new LiteFileDownloadManager.OnDownloadCompleteListener() {
					// Runs when the download ends, whether or not it succeeded. Decoding and
					// writing the cache happen on SSPushCore.executor, while building and posting
					// return to SSPushCore.handler. The cache file is written only after a
					// successful HTTP 200 response.
					@Override public void onComplete(int responseCode, boolean success, boolean timedOut) {
						new SSAsyncTask.VoidAsyncTask() {
							@Override protected void runInBackground() {
								Bitmap bitmap = null;
								if (success && (responseCode == HttpsURLConnection.HTTP_OK)) {
									byte[] httpBytes = downloader.getHttpByte();
									try {
										bitmap = BitmapFactory.decodeByteArray(httpBytes, 0, httpBytes.length);
										FileHelper2.writeBytesToFile(cacheFile, httpBytes);
									} catch (Throwable e) {
										Logger.error(TAG, "", e);
									}
								}
								
								final Bitmap decodedBitmap = bitmap;
								SSPushCore.handler.post(new Runnable() {
									@Override public void run() {
										final Notification notification;
										if (decodedBitmap != null) {
											Logger.debug(TAG, "BigPicturePush Bitmap success");
											NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder);
											if (! TextUtils.isEmpty(pushMessage.title)) {
												bigPictureStyle.setBigContentTitle(pushMessage.title);
											}
											applyMessageText(bigPictureStyle, pushMessage);
											bigPictureStyle.bigPicture(decodedBitmap);
											notification = bigPictureStyle.build();
										} else {
											// Without a bitmap the plain builder is posted with no
											// expanded style, so only the short text shows.
											Logger.debug(TAG, "BigPicturePush Bitmap failed");
											notification = builder.build();
										}
										showNotification(notification, notifyId, context, pushClientClass, pushMessage);
									}
								});
							}
						}.execute(SSPushCore.executor);
					}
				});
				downloader.startDownload();
			} else {
				// For non-http sources such as asset paths and Uris the content resolver can open,
				// a failed load falls back to the plain builder.
				Bitmap bm = loadBitmap(context, pushMessage.imageUrl);
				if (bm != null) {
					NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder);
					if (! TextUtils.isEmpty(pushMessage.title)) {
						bigPictureStyle.setBigContentTitle(pushMessage.title);
					}
					applyMessageText(bigPictureStyle, pushMessage);
					bigPictureStyle.bigPicture(bm);
					final Notification notification = bigPictureStyle.build();
					showNotification(notification, notifyId, context, pushClientClassCandidate, pushMessage);
				} else {
					final Notification notification = builder.build();
					showNotification(notification, notifyId, context, pushClientClassCandidate, pushMessage);
				}
			}
		}
	}
	
	/**
	 * Shows a message under a random id from Random.nextInt, which may be negative. The id is also
	 * the pending intent request code, so a repeated id would replace the earlier notification and
	 * its tap intent.
	 */
	public static void notifyPush(final Context context, final PushMessage pushMessage, final String pushClientClassCandidate) {
		final Random rand = new Random();
		final int generatedNotifyId = rand.nextInt();
		handlePush(context, pushMessage, generatedNotifyId, null, pushClientClassCandidate);
	}
	
	private static Bitmap loadBitmap(Context context, final String url) {
		Bitmap bm = null;
		InputStream inputStream = null;
		try {
			if (url.startsWith("file:///android_asset/")) {
				String assetFileUrl = url.substring("file:///android_asset/".length());
				inputStream = context.getAssets().open(assetFileUrl);
			} else {
				final Uri uri = Uri.parse(url);
				inputStream = context.getContentResolver().openInputStream(uri);
			}
			bm = BitmapFactory.decodeStream(inputStream);
		} catch (Throwable e) {
			Logger.error(TAG, "", e);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
			}
		}
		return bm;
	}
	
	/**
	 * Builds the cache path as "sspush_" plus the MD5 of the URL bytes in 32 lowercase hex digits,
	 * plus "." and the extension when getFileExtension finds one, inside the app cache directory.
	 * Example: a URL ending "/pic.jpg" maps to sspush_ plus 32 hex digits plus ".jpg". If MD5 is
	 * unavailable the method throws IllegalStateException.
	 */
	private static File getCacheFile(final Context context, final String urlString) {
		final String fileExtension = getFileExtension(urlString);
		
		String resolvedFileName;
		try {
			final MessageDigest md = MessageDigest.getInstance("MD5");
			final byte[] digest = md.digest(urlString.getBytes());
			final StringBuffer md5StringBuffer = new StringBuffer();
			for (int i = 0, digestLength = digest.length; i < digestLength; i++) {
				final byte b = digest[i];
				md5StringBuffer.append(String.format("%02x", b));
			}
			resolvedFileName = md5StringBuffer.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		
		if (! TextUtils.isEmpty(fileExtension)) {
			resolvedFileName = resolvedFileName + "." + fileExtension;
		}
		resolvedFileName = "sspush_" + resolvedFileName;
		
		final File cacheDir = context.getCacheDir();
		File file = new File(cacheDir, resolvedFileName);
		file = file.getAbsoluteFile();
		return file;
	}
	
	/**
	 * Returns the text after the last dot when that dot follows the last slash and at most 4
	 * characters come after it, and an empty string otherwise. The test dotIndex + 6 > length is
	 * the same as length - dotIndex - 1 <= 4. Example: "a/pic.jpeg" gives "jpeg", while
	 * "a/pic.jpg?x=1" gives "" because 7 characters follow the dot.
	 */
	private static String getFileExtension(String pathOrUrl) {
		final int dotIndex = pathOrUrl.lastIndexOf('.');
		final int slashIndex = pathOrUrl.lastIndexOf('/');
		String fileExtension = "";
		if (dotIndex != -1 && dotIndex > slashIndex) {
			int MAX_EXT_LENGTH = 4;
			if (dotIndex + 2 + MAX_EXT_LENGTH > pathOrUrl.length()) {
				fileExtension = pathOrUrl.substring(dotIndex + 1, pathOrUrl.length());
			}
		}
		return fileExtension;
	}

	/**
	 * Runs after a notification is posted. Its only work is setting the app badge to badgeCount
	 * when that count is positive, and any failure is ignored so the posted notification stands.
	 */
	protected static void reportDelivery(final Context context, final PushMessage pushMessage, final String pushClientClassCandidate) {
		try {
			if (pushMessage.badgeCount > 0) {
				SSPushCore.setBadgeCount(context, pushMessage.badgeCount);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Puts the message into the style: as the expanded text for BigTextStyle, or as the summary
	 * line under the picture for BigPictureStyle. When colorTagged is set, the message is parsed
	 * as HTML so its tags render as styled text. Any other style is left unchanged.
	 */
	private static void applyMessageText(NotificationCompat.Style builder, final PushMessage pushMessage) {
		if (builder instanceof NotificationCompat.BigTextStyle) {
			NotificationCompat.BigTextStyle styleBuilder = (NotificationCompat.BigTextStyle)builder;
			
			final CharSequence text;
			if (pushMessage.colorTagged) {
				if (Build.VERSION.SDK_INT >= 24) {
					text = Html.fromHtml(pushMessage.message, (
						Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_MODE_LEGACY
					));
				} else {
					text = Html.fromHtml(pushMessage.message);
				}
			} else {
				text = pushMessage.message;
			}
			styleBuilder.bigText(text);
		} else if (builder instanceof NotificationCompat.BigPictureStyle) {
			NotificationCompat.BigPictureStyle styleBuilder = (NotificationCompat.BigPictureStyle)builder;
			
			final CharSequence text;
			if (pushMessage.colorTagged) {
				if (Build.VERSION.SDK_INT >= 24) {
					text = Html.fromHtml(pushMessage.message, (
						Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_MODE_LEGACY
					));
				} else {
					text = Html.fromHtml(pushMessage.message);
				}
			} else {
				text = pushMessage.message;
			}
			styleBuilder.setSummaryText(text);
		}
	}
	
	
	/**
	 * Decides whether a campaign message may be shown, and records it. A campaign id already in
	 * this app's own history list is refused at once, with nothing written. Otherwise the same key
	 * is queried across the entries returned by queryByKey, and matches are counted until they
	 * reach maxShowCount. Example: with maxShowCount 2 and the id found once in each of two
	 * entries, the count reaches 2 and the method returns false. The id is then appended to the
	 * history, trimmed to 20 and saved, whether or not showing is allowed.
	 */
	private static boolean shouldShowMessage(Context context, PushMessage pushMessage) {
		final int MAX_HISTORY_COUNT = 20;
		int maxShowCount = pushMessage.maxShowCount;
		// The only caller passes positive values; zero or less would mean no limit.
		if (maxShowCount <= 0) {
			maxShowCount = Integer.MAX_VALUE;
		}
		
		// Ids are compared in lower case; the new id is also trimmed, but history entries are not.
		final String campaignId = pushMessage.campaignId.toLowerCase(Locale.US).trim();
		boolean showAllowed = true;
		int countOfShowedCampaign = 0;
		
		final List<String> historyArray = new ArrayList<String>();
		try {
			SSInterProcessDataProvider storage = SSInterProcessDataProvider.INSTANCE;
			String storageKey = "sspush_history_log";
			// A missing value reads as an empty array. A parse error is logged and the history
			// built so far is kept, so the later write drops the unreadable remainder.
			JSONArray jsonArray = new JSONArray(storage.getSharedValue(context, storageKey, "[]"));
			for (int i = 0; i < jsonArray.length(); i++) {
				String oldCampaignId = jsonArray.getString(i).toLowerCase(Locale.US);
				if (campaignId.equals(oldCampaignId)) {
					return false;
				}
				
				historyArray.add(oldCampaignId);
			}
		} catch (Exception e) {
			Log.e(TAG,"", e);
		}
		
		SSInterProcessDataProvider storage = SSInterProcessDataProvider.INSTANCE;
		String storageKey = "sspush_history_log";
		SSInterProcessDataProvider.QueryResultItemList itemResults = storage.queryByKey(context, storageKey);
		for (SSInterProcessDataProvider.QueryResultItem item : itemResults) {
			// Stops scanning the entries once the limit has been reached.
			if (!showAllowed)
				break;
			
			try {
				JSONArray jsonArray = new JSONArray(item.getValue());
				for (int i = 0; i < jsonArray.length(); i++) {
					String oldCampaignId = jsonArray.getString(i).toLowerCase(Locale.US);
					if (campaignId.equals(oldCampaignId)) {
						countOfShowedCampaign++;
						if (countOfShowedCampaign >= maxShowCount) {
							showAllowed = false;
							break;
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG,"", e);
			}
		}
		
		// keep only the most recent campaign ids
		historyArray.add(campaignId);
		// Example: 20 stored ids plus the new one make 21, so the oldest, at index 0, is removed
		// and 20 remain.
		while (historyArray.size() > MAX_HISTORY_COUNT) {
			historyArray.remove(0);
		}
		
		try {
			SSInterProcessDataProvider storage2 = SSInterProcessDataProvider.INSTANCE;
			String storageKey2 = "sspush_history_log";
			JSONArray jsonArray = new JSONArray(historyArray);
			storage2.setSharedValue(context, storageKey2, jsonArray.toString());
		} catch (Exception e) {
			Log.e(TAG,"", e);
		}
		
		return showAllowed;
	}
}
