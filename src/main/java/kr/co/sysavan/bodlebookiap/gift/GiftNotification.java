/*
 * Broadcast receiver that turns a gift alarm into a notification. The alarm intent carries the
 * gift's day index in the day extra. onReceive picks an icon and message for that day by content
 * mode and language, and showNotification builds a big-picture notification with a custom sound
 * that opens IntroActivity when tapped. Every notification uses the same id, so a newer one
 * replaces an older one still shown.
 */
package kr.co.sysavan.bodlebookiap.gift;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.UiUtils;
import kr.co.sysavan.bodlebookiap.IntroActivity;

public class GiftNotification extends BroadcastReceiver {
	
    private void showNotification(Context context, String message, int iconRes)
    {
        // An android.resource URI to the raw sound. It is set on the builder for older systems and
        // on the channel for Android 8 and later, where the channel's sound is the one played.
        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound);

        Bitmap bigIcon = BitmapFactory.decodeResource(context.getResources(), iconRes );

        String channelId = context.getString(R.string.bodlebookiap_default_notification_channel_id);
        String channelName = context.getString(R.string.bodlebookiap_default_notification_channel_name);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setAutoCancel(true)
                .setColor(context.getResources().getColor(R.color.sspush_noti_color))
                .setSmallIcon(R.drawable.sspush_noti_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigPictureStyle()
                		.bigPicture(bigIcon)
                		.setBigContentTitle(context.getString(R.string.app_name))
                		.setSummaryText(message))
                .setTicker(message)
                .setSound(soundUri);

        Intent tap_intent = new Intent(context, IntroActivity.class);
        // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TOP with
        // SINGLE_TOP reuses an open IntroActivity.
        tap_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with CANCEL_CURRENT makes each new notification replace the previous
        // pending intent; FLAG_IMMUTABLE is required for pending intents on Android 12 and later.
        PendingIntent pi = PendingIntent.getActivity(context, 0, tap_intent, PendingIntent.FLAG_CANCEL_CURRENT
                | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pi);

        NotificationManager notiMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist from Android 8 on. Creating a channel whose id already exists doesn't
        // change its sound or importance, so these settings only take effect the first time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();

            NotificationChannel channel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(soundUri, audioAttributes);

            notiMgr.createNotificationChannel(channel);
        }

        notiMgr.notify(NOTIFICATION_ID, builder.build());
    }
		
	
	/**
	 * Shared by all gift notifications, so only the latest one is shown.
	 */
	private static final int NOTIFICATION_ID = 200;


	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra reads as −1 and is dropped by the check below.
		int dayIndex = intent.getIntExtra("day", -1);
		if(dayIndex < 1) return; // Day1 is at index=0 and has no notification
		
		
		UiUtils.init(context);

		// The arrays hold entries for day indices 1 and 2: day 1 uses element 0 and day 2 uses
		// element 1.
		int[] icons;
		int[] msgs;
		if (AppConfig.contentMode == AppConfig.ContentMode.SongMode) {
			icons = new int[] {
					R.drawable.gift_noti_day1_song,
					R.drawable.gift_noti_day2_song
			};
			
			if (AppConfig.language.equals("zh")) {
				msgs = new int[] {
						R.string.gift_day2_alarm_msg_song,
						R.string.gift_day3_alarm_msg_song
				};
			} else {
				// Outside Chinese both days get the same message; only the icon differs.
				msgs = new int[] {
						R.string.giftpushmsg_song,
						R.string.giftpushmsg_song
				};
			}

		} else {
			icons = new int[] {
					R.drawable.gift_noti_day1_story,
					R.drawable.gift_noti_day2_story
			};
			
			if (AppConfig.language.equals("zh")) {
				msgs = new int[] {
						R.string.gift_day2_alarm_msg_story,
						R.string.gift_day3_alarm_msg_story
				};
			} else {
				msgs = new int[] {
						R.string.giftpushmsg_story,
						R.string.giftpushmsg_story
				};
			}
		}
		
		// Example: day 2 in story mode with language zh gives gift_day3_alarm_msg_story and
		// gift_noti_day2_story.
		String message = context.getString(msgs[dayIndex-1]);
		
		showNotification(context, message, icons[dayIndex-1]);
	}
}
