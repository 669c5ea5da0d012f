/*
 * Groups the three resource ids of the default notification channel; the values are ints to
 * resolve with Context.getString, not the texts themselves.
 */
package push

import kr.co.sysavan.sspush.R

/** The notification channel's texts (the channel the Java notifier posts on). */
object PushStrings {
    val CHANNEL_ID = R.string.sspush_default_notification_channel_id
    val CHANNEL_NAME = R.string.sspush_default_notification_channel_name
    val CHANNEL_DESCRIPTION = R.string.sspush_default_notification_channel_description
}
