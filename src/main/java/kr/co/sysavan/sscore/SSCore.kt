package kr.co.sysavan.sscore

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import androidx.startup.Initializer
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kr.co.sysavan.sspatcher.SSUDID
import kr.co.sysavan.sspatcher.SSWebLog
import kr.co.sysavan.sspatcher.SharedAppContext

object SSCore {
    private val moduleStore = StartupRunner()
    val logger: Logger by lazy {
        Logger.getLogger { }
    }
    /**
     * This is read once, when SSCore is first touched. Later region changes are not picked up.
     */
    val isKorea = Locale.getDefault().country == "KR"

    /** 변경되는 CMS ID를 담을 내부 변수 */
    private var cmsIdValue: String? = null
    /**
     * This throws until init() sets it. Unlike storeAppId and ssVariant, it stays unset after
     * init() when neither the parameter nor the metadata gives a non-blank value.
     */
    val cmsId: String
        get() = cmsIdValue ?: throw UninitializedPropertyAccessException("lateinit property cmsId has not been initialized")

    /** 변경되는 store app ID를 담을 내부 변수 */
    private var storeAppIdValue: String? = null
    /**서비스 스토어 상에 등록된 서비스 app id
     *
     * 기본값으로 metadata 의 sscore.store_app_id 를 사용하지만 비어있다면 package name 을 가져와서 storeAppId 로 사용한다.
     */
    val storeAppId: String
        get() = storeAppIdValue ?: throw UninitializedPropertyAccessException("lateinit property storeAppId has not been initialized")

    /** 변경되는 ssVariant를 담을 내부 변수 */
    private var ssVariantValue: String? = null
    val ssVariant: String
        get() = ssVariantValue ?: throw UninitializedPropertyAccessException("lateinit property ssVariant has not been initialized")

    /**
     * exit() 호출 시 killProcess 의 기본값
     */
    var forceExit = false

    /**
     * Because this is a set, adding the same handler instance twice registers it only once.
     */
    private val listeners = mutableSetOf<(killProcess: Boolean) -> Unit>()

    var enabled: Boolean = true


    /**
     * Listeners run before the activity is finished and before any process kill. When activity is
     * null, only the listeners and the optional kill run.
     */
    fun exit(activity: Activity? = ActivityTracker.activityForBillingDialog, killProcess: Boolean = forceExit) {
        listeners.forEach { it(killProcess) }
        activity?.finishAffinity()
        if (killProcess) {
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    fun addListener(handler: (killProcess: Boolean) -> Unit) {
        listeners.add(handler)
    }

    private val launchListeners = mutableListOf<() -> Unit>()
    private var launched = false

    /** Runs the handler when the core modules are started (at once if they already are). */
    fun addAppLaunchListener(handler: () -> Unit) {
        if (launched) handler() else launchListeners.add(handler)
    }

    internal class AndroidXStartUpInitializer : Initializer<SSCore> {
        override fun create(context: Context): SSCore {
            logger.log("AndroidXStartUpInitializer:create()")
            init(context.applicationContext as Application)
            return SSCore
        }

        override fun dependencies(): List<Class<out Initializer<*>?>?> {
            return listOf()
        }
    }

    /**
     * @param application 어플리케이션 객체
     * @param cmsId CMS ID
     */
    fun init(application: Application, cmsId:String? = null, storeAppId:String? = null, ssVariant:String? = null) {
        // A null parameter never clears a value from an earlier init() call. Values already set
        // also win over metadata, because metadata is read only for values that are still null.
        if(cmsId != null) {
            this.cmsIdValue = cmsId
        }
        if(storeAppId != null) {
            this.storeAppIdValue = storeAppId
        }
        if(ssVariant != null) {
            this.ssVariantValue = ssVariant
        }
        val ai = application.packageManager.getApplicationInfo(
            application.packageName, PackageManager.GET_META_DATA
        )
        val metaBundle = ai.metaData
        // cmsId 우선 순위: 지정해서 init() 파라미터로 내려준 값 -> AndroidManifest.xml 파일 -> 미설정
        if(this.cmsIdValue == null) {
            val cmsId_ = metaBundle?.getString("sscore.cms_id")
            // Blank metadata counts as absent, so cmsId stays unset.
            if(cmsId_.isNullOrBlank().not()) {
                this.cmsIdValue = cmsId_
            }
        }

        // storeAppId 우선 순위: 지정해서 init() 파라미터로 내려준 값 -> AndroidManifest.xml 파일 -> 패키지명
        if(this.storeAppIdValue == null) {
            var storeAppId_ = metaBundle?.getString("sscore.store_app_id")
            // 아무것도 없는경우 패키지명으로 대체
            if(storeAppId_.isNullOrBlank()) {
                storeAppId_ = application.packageName
            }
            this.storeAppIdValue = storeAppId_
        }


        // This is decided by device type only when no variant was passed in.
        if(this.ssVariantValue == null) {
            this.ssVariantValue = if (SSWebLog.isPad(application)) {
                "tablet"
            } else {
                "phone"
            }
        }

        moduleStore.execute {
            SharedAppContext.initialize(application)
            // the device id is published for the company's other apps
            SSUDID.refreshForSharedData(application)
            ActivityTracker.register(application)
            launched = true
            launchListeners.forEach { it() }
        }
    }
}

/** Runs a start-up block once per process. */
internal class StartupRunner {
    private val done = AtomicBoolean(false)

    fun execute(block: () -> Unit) {
        if (done.compareAndSet(false, true)) block()
    }
}
