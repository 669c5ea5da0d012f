/*
 * Handles the alarm broadcast for a local push: it takes the item out of storage, then posts it
 * through PushNotifier.
 */
package kr.co.sysavan.sspush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Fires a local push when its alarm goes off: the pending item becomes a push notification.
 */
public class LocalPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives id -1; that id, or an item already removed, returns null and
        // nothing is shown.
        LocalPushItem item = SSLocalPush.remove(context, intent.getIntExtra(SSLocalPush.EXTRA_ID, -1));
        if (item == null)
            return;
        // The message id joins the item's id and fire time; for example, id 7 at time 1000 gives
        // local_7_1000. An empty extra is passed as null.
        PushMessage pushMessage = PushMessage.create(context, "local_" + item.id + "_" + item.time, null, item.message,
            TextUtils.isEmpty(item.extra) ? null : item.extra);
        PushNotifier.notifyPush(context, pushMessage, LocalPushReceiver.class.getName());
    }
}
