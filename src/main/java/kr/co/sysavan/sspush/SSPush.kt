/*
 * Central push facade: it picks a push client by reflection, creates the notification channel,
 * asks for the notification permission and runs a consent popup for advertising notices whose
 * answer is kept in PushPrefs. Setup runs either from the AndroidX startup initializer, when the
 * "sspush.auto_initialize" preference is true, or from initializeManually. Both store config,
 * which most other methods read, so setup must come first. setUp queues the registration of a
 * process-lifecycle observer whose onStart re-applies the stored opt-in to the client.
 * registerPushNotification chains the permission request, the consent popup and a dated
 * confirmation dialog, and badge counts go out by broadcast.
 */
package kr.co.sysavan.sspush

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.Initializer
import common.CallbackList
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kr.co.sysavan.sscore.ActivityTracker
import kr.co.sysavan.sscore.Logger
import kr.co.sysavan.sscore.PushState
import kr.co.sysavan.sscore.SSCore
import kr.co.sysavan.sspermission.PermissionCallback
import kr.co.sysavan.sspermission.PermissionRequest
import kr.co.sysavan.sspermission.SSPermissionManager
import kr.co.sysavan.sspatcher.SharedAppContext
import popup.PopupBuilder
import push.PushClient
import push.PushConfig
import push.PushStrings
import util.AppInfo

/**
 * Push operating app common class for SS
 */
object SSPush {
    /**
     * 푸시 알림 요청 시점을 App 시작 시점으로 할 것인지, 앱이 설치되었을 때 단 한번으로 할 것인지
     */
    enum class RequestPolicy {
        /**
         * 요청하지 않음
         */
        NoRequest,

        /**
         * 매번
         */
        Everytime,

        /**
         * 앱이 설치된 시점의 첫 실행 시에만
         */
        OnceAfterInstalled,

        /**
         * App이 실행될때 마다
         */
        OnceAtAppLaunch
    }

    val logger by lazy { Logger.getLogger {} }
    /**
     * Set only by setUp; reading it before setup throws UninitializedPropertyAccessException, so
     * isPushEnabled, isAdNoticeAllowed and the popups need setup first.
     */
    lateinit var config: PushConfig
        private set

    /**
     * Backs RequestPolicy.OnceAtAppLaunch: set just before a permission request and cleared by the
     * app-launch listener below, so that policy asks once per launch.
     */
    private var permissionRequested = false

    init {
        // 앱이 실행될 때마다 권한 요청 여부를 초기화
        SSCore.addAppLaunchListener { permissionRequested = false }
    }

    /**
     * Runs after SSCore's initializer and returns the SSPush object itself; setup with a default
     * PushConfig happens only when auto-initialize is on.
     */
    class AndroidXStartUpInitializer : Initializer<SSPush> {
        override fun dependencies(): List<Class<out Initializer<*>>> {
            return listOf(SSCore.AndroidXStartUpInitializer::class.java)
        }

        override fun create(context: Context): SSPush {
            if (isAutoInitialize()) {
                logger.info("AndroidXStartUpInitializer:create()")
                // Skips setUp when config already holds a value, so the default PushConfig never
                // overwrites one set earlier.
                if (!::config.isInitialized) {
                    setUp(PushConfig())
                }
            }
            return SSPush
        }
    }

    /**
     * Tries the ADM class name, then the FCM one, and returns a new instance of the first that
     * loads, has a public no-argument constructor and casts to PushClient; any exception moves on
     * to the next name. If neither works, an SSPushEmptyClient is returned, so callers always get
     * a client, and each call builds a fresh instance.
     */
    private fun findClient(): PushClient {
        val appClasses = arrayOf(
            "kr.co.sysavan.sspush.SSPush_ADM",
            "kr.co.sysavan.sspush.SSPush_FCM",
        )
        var client = appClasses.firstNotNullOfOrNull {
            try {
                val cls = Class.forName(it)
                cls.getConstructor().newInstance() as PushClient
            } catch (e: Exception) {
                null
            }
        }
        if (client == null) {
            client = SSPushEmptyClient()
        }
        return client
    }

    /**
     * Holds the step that adds lifecycleObserver to the process lifecycle; setUp appends it here
     * rather than adding the observer directly.
     */
    private val startCallbacks = CallbackList()
    /**
     * On each process start it queues client initialization with config, whose failures
     * runCatching swallows, and re-applies the stored opt-in with isFirstLaunch false.
     */
    private val lifecycleObserver = object : DefaultLifecycleObserver {
        private val initCallbacks = CallbackList()
        override fun onStart(owner: LifecycleOwner) {
            initCallbacks += {
                runCatching {
                    val client = findClient()
                    client.initialize(config)
                }
            }
            // The saved opt-in is true when nothing has been stored yet.
            setPushEnabled(isOptedInByDefault(), false)
        }
    }

    /**
     * Stores the config, queues the lifecycle observer and, on API 26 and later, creates the
     * notification channel that posted notifications need there.
     */
    private fun setUp(conf: PushConfig) {
        val context = SharedAppContext.get()
        config = conf

        startCallbacks += {
            ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        }

        // 앱이 타겟버전이 26(오레오) 이상부터는 체널을 추가해야한다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                ContextCompat.getSystemService(context, NotificationManager::class.java)
            // getSystemService can return null; then no channel is created.
            notificationManager?.apply {
                // Id, name and description come from string resources; default importance, with
                // lights, vibration and full content on the lock screen.
                val channel = NotificationChannel(
                    context.getString(PushStrings.CHANNEL_ID),
                    context.getString(PushStrings.CHANNEL_NAME),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                channel.description =
                    context.getString(PushStrings.CHANNEL_DESCRIPTION)
                channel.enableLights(true)
                channel.enableVibration(true)
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                createNotificationChannel(channel)
            }
        }
    }

    /**
     * Defaults to false, so without the flag the startup initializer does nothing and
     * initializeManually must be called.
     */
    private fun isAutoInitialize(): Boolean =
        SharedAppContext.prefs().getBoolean("sspush.auto_initialize", false)

    fun initializeManually(conf: PushConfig) {
        // AndroidXStartUpInitializer()에 의해서 초기화 되는 경우는 예외
        if (isAutoInitialize()) {
            // The message shows the meta-data entry needed to turn auto-initialize off.
            throw IllegalStateException("If you want to intialize manually, set \n<meta-data\n            android:name=\"sspush.auto_initialize\"\n            android:value=\"false\" />")
        }

        setUp(conf)
    }

    /**
     * Looks up a new client on every call; any exception from lookup or setEnabled is logged as a
     * warning and not rethrown, so callers cannot tell whether the change took effect.
     */
    fun setPushEnabled(isOptedIn: Boolean, isFirstLaunch: Boolean) {
        try {
            val pushClient = findClient()
            pushClient.setEnabled(isOptedIn, isFirstLaunch)
        } catch (e: Exception) {
            logger.warn("", e)
        }
    }

    fun isOptedInByDefault(): Boolean {
        return PushPrefs.optedInPref().get(true)
    }

    /**
     * Reads PushState when config uses the push store; otherwise the local preference, which
     * defaults to false.
     */
    fun isPushEnabled(): Boolean {
        if (config.usesPushStore()) {
            return PushState.isEnabled
        } else {
            return PushPrefs.pushEnabledPref().get(false)
        }
    }

    // 날짜 지난 여부, 한국 여부를 알아서 광고 정보 수신 여부를 반환
    fun isAdNoticeAllowed(): Boolean {
        val isKorea = SSCore.isKorea
        // A stored answer wins; without one the default is true outside Korea, and in Korea true
        // only when the install time in seconds is before config.adCutoffSeconds, e.g. installed
        // at 1000 with cutoff 2000 gives true, installed at 3000 gives false.
        return PushPrefs.adAllowedPref()
            .get((isKorea && getFirstInstallTime() < config.adCutoffSeconds) || !isKorea)
    }

    // 날짜 기록
    fun getSuppressedUntil(): Long =
        PushPrefs.suppressedUntilPref()
            .get(getFirstInstallTime().takeIf { it < config.adCutoffSeconds } ?: 0L)

    /**
     * First install time converted from milliseconds to seconds, the unit adCutoffSeconds is
     * compared in.
     */
    private fun getFirstInstallTime(): Long {
        val pkgInfo = AppInfo.getPackageInfo(SharedAppContext.get())
        return TimeUnit.MILLISECONDS.toSeconds(pkgInfo.firstInstallTime)
    }

    /**
     * 한국이고 광고 수신 동의 날짜가 기록되어 있지 않으면 true를 반환한다
     */
    fun isFirstLaunchPending() = SSCore.isKorea && getSuppressedUntil() == 0L

    /**
     * 알림 권한 처리, 유도성 광고동의 창
     */
    suspend fun registerPushNotification(
        activity: Activity = ActivityTracker.currentActivity()!!,
        callback: PermissionCallback? = null,
        policy: RequestPolicy = RequestPolicy.OnceAtAppLaunch
    ) {
        // The consent popup follows only when the permission call returns true, which includes
        // already granted and devices below Android 13.
        if (requestNotificationPermission(activity, callback, policy)) {
            // isFirstLaunchPending stays true in Korea while no consent time is stored and the
            // install is not before the cutoff; onPermissionChecked stores a nonzero time, so
            // afterwards the popup is no longer shown.
            if (config.isShowAdNotice && isFirstLaunchPending()) {
                showRequestADAllowedPopup(activity)
            }
        }
    }

    // Notification Permission 관련
    suspend fun requestNotificationPermission(
        activity: Activity,
        callback: PermissionCallback?,
        policy: RequestPolicy
    ): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions return
        // true without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permissions = mutableListOf(Manifest.permission.POST_NOTIFICATIONS)

            // 이미 허용된 상태면 더이상 Permission 요청을 하지 않는다.
            if (SSPermissionManager.isPermissionGranted(Manifest.permission.POST_NOTIFICATIONS))
                return true

            // Everytime always asks; OnceAtAppLaunch skips after a request in this launch;
            // OnceAfterInstalled skips once the system says a rationale should be shown, which
            // follows an earlier denial; NoRequest never asks. Every skip returns false.
            when (policy) {
                RequestPolicy.Everytime -> {}
                RequestPolicy.OnceAtAppLaunch -> {
                    if (permissionRequested) return false
                }

                RequestPolicy.OnceAfterInstalled -> {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            activity,
                            Manifest.permission.POST_NOTIFICATIONS
                        )
                    ) return false
                }

                RequestPolicy.NoRequest -> return false
            }

            // 앱 단위의 별도 확인이 필요한 경우 인자로 넣어준 콜백을 써야한다.
            val request = PermissionRequest(activity, permissions = permissions)
            // Marked before the request, so the flag stays set even when the request throws or is
            // dismissed.
            permissionRequested = true
            // A caller-supplied callback replaces the permission manager entirely; its result is
            // read the same way.
            val result = callback?.onRequest(request)
                ?: SSPermissionManager.requestPermissions(request)
            if (result.deniedPermissions.isNotEmpty()) {
                logger.warn("Post Notification Permission denied")
            }
            // True only when nothing in the request was denied.
            return result.deniedPermissions.isEmpty()
        }
        // 여기서 return값은 실제 Notification 권한이 있는지 여부.
        return true
    }

    /**
     * Non-cancelable agree/decline popup; the answer is recorded by onPermissionChecked, the dated
     * confirmation is shown, and then the answer is returned.
     */
    suspend fun showRequestADAllowedPopup(activity: Activity): Boolean {
        val allowed = PopupBuilder(activity)
            .theme(config.dialogStyle)
            .content(config.dialogMessage)
            .positive("동의")
            .negative("동의안함")
            .cancelable(false).awaitResult()
        onPermissionChecked(allowed)
        showAdNoticeDialog(activity)
        return allowed
    }

    /**
     * Stores the ad-consent answer and the current time in seconds as suppressedUntil, which is
     * what showAdNoticeDialog later prints as the consent date.
     */
    fun onPermissionChecked(allowed: Boolean) {
        val allowedBefore = PushPrefs.adAllowedPref().set(allowed)
        PushPrefs.suppressedUntilPref()
            .set(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()))
        // The client is switched to the chosen opt-in state, which is stored for later starts,
        // only when set() returned true.
        if (allowedBefore) {
            PushPrefs.optedInPref().set(allowed)
            // Passes isFirstLaunch true, unlike the lifecycle start path, which passes false.
            setPushEnabled(isOptedIn = allowed, isFirstLaunch = true)
        }
    }

    /**
     * 광고수신동의 여부, 동의/비동의 시간 창을 보여준다.
     */
    suspend fun showAdNoticeDialog(activity: Activity) {
        val calendar = Calendar.getInstance().apply {
            // Uses the stored consent time, or now when none is stored; stored seconds are
            // converted back to milliseconds.
            timeInMillis = if (getSuppressedUntil() == 0L) {
                System.currentTimeMillis()
            } else {
                TimeUnit.SECONDS.toMillis(getSuppressedUntil())
            }
        }

        // Locale.ROOT keeps the digits and separators the same on every device locale; the date is
        // still formatted in the default time zone.
        val dateFormat = SimpleDateFormat("yyyy.MM.dd", Locale.ROOT)
        val dateStr = dateFormat.format(calendar.time)
        val appName = AppInfo.getAppName(SharedAppContext.get())

        // Wording follows isAdNoticeAllowed, so right after onPermissionChecked it reflects the
        // answer just stored.
        val messageToShow = when (isAdNoticeAllowed()) {
            true -> "$dateStr\n${appName}의 광고성 정보 알림 수신을 동의하셨습니다."
            false -> "$dateStr\n${appName}의 광고성 정보 알림 수신을 거부하셨습니다."
        }
        PopupBuilder(activity)
            .content(messageToShow)
            .positive("확인")
            .awaitResult()
    }


    /**
     * For Badge Count
     */
    fun setBadgeCount(count: Int) {
        // Returns without broadcasting when the launch intent has no component.
        val launcherClassName =
            AppInfo.getLaunchIntent(SharedAppContext.get()).component?.className ?: return
        // The broadcast carries the count, package name and launcher class name; any exception is
        // logged as an error and swallowed.
        try {
            // Samsung 플랫폼별 분기 (intent action이 다름)
            val badgeIntent =
                Intent(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        "com.sec.intent.action.BADGE_COUNT_UPDATE"
                    } else {
                        "android.intent.action.BADGE_COUNT_UPDATE"
                    }
                )
            badgeIntent.putExtra("badge_count", count) //배지에 표시할 숫자
            badgeIntent.putExtra(
                "badge_count_package_name",
                SharedAppContext.get().packageName
            ) //배지에 표시되는 app의 packge명
            badgeIntent.putExtra(
                "badge_count_class_name",
                launcherClassName
            ) //배지에 표시되는 app의 메인 Activity명
            SharedAppContext.get().sendBroadcast(badgeIntent)
        } catch (e: Exception) {
            logger.error("", e)
        }
    }

    fun clearBadgeCount() {
        // Clears the badge through the same broadcast with a count of zero.
        setBadgeCount(0)
    }
}
