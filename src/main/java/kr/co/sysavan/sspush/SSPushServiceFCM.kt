package kr.co.sysavan.sspush

import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.util.Random

/**
 * 푸시를 수신하는 FCM 서비스 클래스
 */
class SSPushServiceFCM : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val notification = remoteMessage.notification

        // extra data "sspush_json" 추출
        val extraMsg = remoteMessage.data["sspush_json"]

        // PushMessage 파싱
        val message = if (extraMsg.isNullOrBlank()) {
            // 노티 메시지가 없는 경우는 무시
            if (notification == null) return
            // sspush_json 값이 비어있는 경우, 노티메시지를 PushMessage 로 간주
            PushMessage(
                remoteMessage.from ?: "",
                notification.title ?: "",
                notification.body ?: "",
                notification.imageUrl?.toString() ?: "",
            )
        } else {
            // 파싱에 실패하는 경우는 해당 푸시 메시지 무시
            PushMessage.fromJson(extraMsg) ?: return
        }

        // extra data 취합
        val extraData = Bundle().also {
            // Every data entry is copied as a string, including sspush_json itself.
            for ((key, value) in remoteMessage.data) {
                it.putString(key, value)
            }
        }

        // 노티 띄우기
        runBlocking(Dispatchers.IO) {
            // A new random request code is drawn for each message.
            val requestCode = Random().nextInt()
            PushNotifier.showNotification(
                message, requestCode, extraData,
                "fcm"
            )
        }
    }

    override fun onNewToken(token: String) {
        SSPush_FCM.logger.info("onNewToken()")
        SSPush_FCM().updateToken(token)
    }
}
