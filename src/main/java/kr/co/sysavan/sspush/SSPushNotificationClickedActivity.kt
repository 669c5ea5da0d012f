/*
 * Handles a tap on a push notification without showing any UI: the activity runs the shared
 * process routine on its launch intent or on any new intent, then finishes at once. process clears
 * the badge, marks the intent with "sspush_handled" so it is handled only once, and reads the
 * PushMessage from the "sspush_json" extra. It stores the linked popup prefix with a one-day
 * expiry, then launches a coroutine on the shared scope to post a click log. The log goes to the
 * plan's click_log endpoint, and a failure there is only logged.
 */
package kr.co.sysavan.sspush

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import kotlinx.coroutines.launch
import kr.co.sysavan.sspatcher.SSAppProperty
import kr.co.sysavan.sspatcher.SSUDID
import kr.co.sysavan.sspatcher.SharedAppContext
import common.LocaleInfo
import network.HttpRequests
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * 푸시 노티피케이션 클릭 처리 Activity
 */
class SSPushNotificationClickedActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        process(intent)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        process(intent)
        finish()
    }

    companion object {
        /**
         * 팝업 이벤트 prefix를 설정하고, click log를 전송한다.
         */
        fun process(intent: Intent?) {
            SSPush.logger.debug("SSPushNotificationClickedActivity.process")
            // The badge is cleared before the checks below, so even a null or already handled
            // intent resets it.
            SSPush.clearBadgeCount()
            if (intent == null || intent.getBooleanExtra("sspush_handled", false)) {
                return
            }
            // Without extras the intent is left unmarked. Setting the flag before parsing means a
            // failed parse is not retried for the same intent.
            intent.extras?.let { extras ->
                intent.putExtra("sspush_handled", true)
                val pushMessage = PushMessage.fromJson(extras.getString("sspush_json", null))
                if (pushMessage != null) {
                    // The expiry is the current time plus 86,400,000 ms, so each click with a
                    // non-blank prefix pushes the timeout forward by a full day.
                    if (pushMessage.linkedPopupEventIdPrefix.isNotBlank()) {
                        SSPush.logger.info("Set LinkedPopupEventIdPrefix = ${pushMessage.linkedPopupEventIdPrefix}")
                        SSAppProperty.setAppProperty(SharedAppContext.get(), "sspatcher_linked_popup_event_id_prefix", pushMessage.linkedPopupEventIdPrefix)
                        // 24시간 타임아웃 갱신
                        SSAppProperty.setAppProperty(SharedAppContext.get(), "sspatcher_linked_popup_expired_time", (System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)).toString())
                    }

                    // The coroutine outlives this activity's finish(), so the request continues
                    // after the activity closes.
                    SharedAppContext.scope().launch {
                        sendClickLogToSSPushServer(pushMessage)
                    }
                }
            }
        }

        private suspend fun sendClickLogToSSPushServer(pushMessage: PushMessage) {
            // planId forms the URL path and campaignId goes in the body, so no request is sent
            // unless both are set.
            if (pushMessage.campaignId.isBlank() || pushMessage.planId.isBlank()) {
                return
            }
            try {
                // toString(1) indents the JSON by one space per level. This text is both the
                // request body and the success log line.
                val json = JSONObject(
                    mapOf(
                        "device_lang" to LocaleInfo.deviceLanguage(),
                        "msg_lang" to pushMessage.msgLang,
                        "method" to pushMessage.method,
                        "country" to LocaleInfo.country(),
                        "timezone" to LocaleInfo.timezoneOffset(),

                        "device_id" to SSUDID.getSSUDID(SharedAppContext.get()),
                        "bundle_or_pkg" to SharedAppContext.get().packageName,
                        "sdk_ver" to 2,

                        "recved_ts" to pushMessage.receivedTs,
                        "clicked_ts" to System.currentTimeMillis() / 1000,
                        "campaign_id" to pushMessage.campaignId,
                    )
                ).toString(1)

                HttpRequests.await(
                    HttpRequests.newPostCall(
                        SharedAppContext.httpClient(),
                        "${SSPush.config.serverUrl}/api/v3/plan/${pushMessage.planId}/click_log/",
                        json
                    )
                )

                SSPush.logger.info("Sending click log is success.\n$json")
            } catch (e: Throwable) {
                // Catching Throwable keeps a failed request from escaping the launched coroutine.
                SSPush.logger.error("Sending click log is failed", e)
            }
        }
    }
}
