/*
 * Runs the app-start patch flow as one shared instance, reached through inst(). After
 * setApplication and setConfig, startPatch drives commandDispatcher through a fixed chain of
 * states, each posted on a main-looper handler. The chain fetches a version JSON and a list-data
 * JSON, lets a registered listener fill a DownloadList, downloads every file whose local MD5
 * differs, and ends in StateEnd. StateEnd falls back to cached copies on disk, then either shows a
 * retry/exit dialog or reports completion. The same version JSON carries promotional events,
 * filtered by timezone, language and country. checkEvents shows one of them as an AlertDialog or
 * an image overlay and records each showing in the 'event' table of the patcher database.
 */
package kr.co.sysavan.sspatcher

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.telephony.TelephonyManager
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast
import kr.co.sysavan.sspatcher.popup.ImagePopupView
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ThreadPoolExecutor

/**
 * 패처 관련된 모든 것을 포함
 */
class SSPatcher private constructor() {
    // app properties
    private var application: Application? = null

    /**
     * Store id handed to SSWebLog and used by moveToAppStore as the market id for every market
     * except the first three in its when branch.
     */
    private var appStoreId: String = "" // cms id와 별도로 줄 수도 있는 값
    /**
     * Picks the market in moveToAppStore through SSMarket.findMarketFromCMSID and forms the first
     * part of the version URL built in setConfigWithVariant.
     */
    private var cmsId: String = ""

    /**
     * Whenever an application is set, setConfigWithVariant overwrites this. A value from
     * setVersionUrl therefore only sticks if it is set after setConfig.
     */
    private var versionUrl: String = ""
    /**
     * Assigned only in setApplication. resetEventHistory, getSSPatcherDB and every Event history
     * lookup throw UninitializedPropertyAccessException if they run before that.
     */
    private lateinit var dbHelper: PatcherDbHelper

    /**
     * Context for every dialog and popup the patcher creates. requestKillProcess does nothing
     * while this is null.
     */
    private var parentActivity: Activity? = null

    /**
     * patch 모듈에서 사용하는 handler
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Set to true only when the forced-update dialog blocks completion. startPatch sets it back to
     * false.
     */
    private var shownPopup: Boolean = false

    // patcher states
    private var currState: PatchState = PatchState.StateNone

    /**
     * Replaced on every startPatch. The check listeners fill it during StateDiffList, and
     * StateCheckFileAndDownload counts finished files in downloadCnt.
     */
    private var downloadList: DownloadList = DownloadList()

    /**
     * The package versionName read as a Double; multi-dot names are squeezed into one number. It
     * is compared with the server's appInfoVer after both are multiplied by 1000 and truncated to
     * Int.
     */
    private var localAppVersion: Double = 0.0

    // version config
    private var latestVerConfig: VersionConfig? = null
    /**
     * Private file holding the last successfully downloaded version JSON. It is read at the start
     * of StateDownloadVersion, in StateEnd and by the offline helpers.
     */
    private val versionConfigLocalFileName: String = "version.json"

    // list data info
    private var prevListConfig: ListConfig? = null
    /**
     * Stays null until a list file is downloaded and parsed, or loaded from disk. If it is still
     * null while listDataUrl is non-empty, StateEnd treats the launch as failed.
     */
    private var latestListConfig: ListConfig? = null

    /**
     * When true, StateEnd never shows the connection-failure dialog and always goes on to
     * completion.
     */
    private var startableWithoutVersionInfo: Boolean = false

    /**
     * Created in StateBegin only when showSplashWindow is true. StateEnd dismisses it and sets it
     * back to null.
     */
    private var updateDialog: ProgressDialog? = null

    private var patchStartTime: Long = System.currentTimeMillis()
    private var showSplashWindow: Boolean = true
    /**
     * Loaded by initFirstLaunchedTimeMillis on each startPatch. In kids mode, Event.isAvailable
     * uses it to hold back outgoing events for six hours.
     */
    private var firstLaunchedTimeMillis: Long = 0
    /**
     * ProgressBarType gives a horizontal bar that changeProgressBarStatus updates. SpinType shows
     * only the message, and progress calls leave it alone.
     */
    private var splashWindowType: SplashWindowType = SplashWindowType.ProgressBarType
    private var patchCompleteListener: OnPatchCompleteListener? = null
    private var downloadStatusListener: OnDownloadStatusListener? = null
    private var firstTimeAppInstallListener: OnFirstTimeAppInstallListener? = null
    private var eventPopupClosedListener: OnEventPopupClosedListener? = null
    private var customCheckEventListener: OnCustomCheckEventListener? = null
    /**
     * StateDiffList runs at most one of these three check listeners. The unity one is used when
     * unityMode is on; otherwise the GL-thread one is used if set; otherwise the plain one.
     */
    private var checkToBeUpdatedFileListener: OnCheckToBeUpdatedFileListener? = null
    private var checkToBeUpdatedFileByGLThreadListener: OnCheckToBeUpdatedFileByGLThreadListener? = null
    private var checkToBeUpdatedFileUnityListener: OnCheckToBeUpdatedFileUnityListener? = null
    /**
     * Full-screen overlay of the image event currently shown. Its tag holds the view that had
     * focus before it, and hideEventDialog gives focus back to that view.
     */
    private var eventDialog: RelativeLayout? = null
    /**
     * When true, each download pass creates its own ThreadExecutor and shuts it down after the
     * last callback. When false, the shared SSNetworkThreadExecutor instance is used.
     */
    private var boostDownloadMode: Boolean = true
    /**
     * Gates only the MD5 check of the list-data file in StateDownloadList. The files in
     * DownloadList are always compared against their hash.
     */
    private var checksumEnabled: Boolean = true
    /**
     * When true, StateEnd runs the store-update notice before calling patchCompleteListener, and a
     * forced update keeps the listener from being called.
     */
    private var processDefaultOnPatchComplete: Boolean = true
    /**
     * Read by Event.isAvailable through inst() to hold back events that leave the app during the
     * first hours after the first launch.
     */
    private var isKidsForFamilyMode: Boolean = false
    /**
     * Selects the unity branch of StateDiffList. That branch passes no DownloadList and does not
     * move to the next state by itself.
     */
    private var unityMode: Boolean = false

    /**
     * Must be called before anything else. It sets up the SharedAppContext that Event relies on,
     * and creates the database helper.
     */
    fun setApplication(app: Application) {
        application = app
        application?.let {
            SharedAppContext.initialize(it)
            dbHelper = PatcherDbHelper(it)
        }
    }

    fun setParentActivity(act: Activity?) {
        this.parentActivity = act
    }

    /**
     * Has lasting effect only if called after setConfig or setConfigWithVariant, because those
     * overwrite versionUrl whenever an application is set.
     */
    fun setVersionUrl(url: String) {
        this.versionUrl = url
    }

    fun setConfig(cmsId: String, appStoreId: String) {
        setConfigWithVariant(cmsId, appStoreId, "")
    }

    /**
     * Records the ids, gives SSWebLog its default info, and derives localAppVersion from the
     * package versionName. It then rebuilds versionUrl from the cms id and the variant, choosing
     * between two hosts depending on TestMode.
     */
    fun setConfigWithVariant(appCmsId: String, storeId: String, variant: String) {
        // Stays "0.0" when no application is set or the package lookup fails, so localAppVersion
        // ends up 0.0.
        var versionName = "0.0"
        Logger.d(TAG, String.format("CMSID:%s", appCmsId))
        this.cmsId = appCmsId
        this.appStoreId = storeId

        application?.let {
            SSWebLog.inst().setDefaultInfo(it, cmsId, appStoreId, variant)
        }

        try {
            val app = application
            if (app != null) {
                app.packageManager?.getPackageInfo(app.packageName, 0)?.versionName?.let {
                    versionName = it
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.e(TAG, e.message ?: "")
        }

        var version = 0.0
        try {
            version = versionName.toDouble()
        } catch (e: NumberFormatException) {
        }
        localAppVersion = version

        // "1.2.3" 처럼 점이 여러 개인 버전은 첫 점 뒤의 점을 없애서 숫자로 만듦.
        if (version == 0.0) {
            try {
                // Worked example: "1.2.3" gives firstDot 1 and lastDot 3, so major "1" plus rest
                // ".2.3" with its dots removed gives "1.23" and 1.23. Likewise "2.10.5" becomes
                // 2.105. A single comma such as "1,2" only becomes "1.2" with one dot, so it stays
                // 0.0.
                val normalized = versionName.replace(",", ".")
                val firstDot = normalized.indexOf(".")
                val lastDot = normalized.lastIndexOf(".")
                // Needs at least one character before the first dot and at least two distinct
                // dots. Any other shape keeps the 0.0 from the first parse.
                if (firstDot > 0 && lastDot > 0 && firstDot != lastDot) {
                    val major = normalized.substring(0, firstDot)
                    val rest = normalized.substring(firstDot)
                    localAppVersion = (major + "." + rest.replace(".", "")).toDouble()
                }
            } catch (e: Exception) {
            }
        }

        // The URL joins the cms id and SSWebLog's variant with an underscore. Activated TestMode
        // switches to a second host.
        application?.let {
            val url: String = if (!TestMode.isActivated(it.applicationContext)) {
                String.format(
                    "https://files.example/version/%s_%s",
                    appCmsId, SSWebLog.inst().getVariant("unknown")
                )
            } else {
                String.format(
                    "https://staging.example/version/%s_%s",
                    appCmsId, SSWebLog.inst().getVariant("unknown")
                )
            }
            // Replaces any earlier setVersionUrl value. This is what the order rule on
            // setVersionUrl depends on.
            versionUrl = url
        }
    }

    fun setOnPatchCompleteListener(l: OnPatchCompleteListener?) {
        this.patchCompleteListener = l
    }

    fun setOnCustomCheckEventListener(l: OnCustomCheckEventListener?) {
        this.customCheckEventListener = l
    }

    fun setOnDownloadStatusListener(l: OnDownloadStatusListener?) {
        this.downloadStatusListener = l
    }

    fun setOnEventPopupClosedListener(l: OnEventPopupClosedListener?) {
        this.eventPopupClosedListener = l
    }

    fun setOnFirstTimeAppInstallListener(l: OnFirstTimeAppInstallListener?) {
        this.firstTimeAppInstallListener = l
    }

    fun setOnCheckToBeUpdatedFileListener(l: OnCheckToBeUpdatedFileListener?) {
        this.checkToBeUpdatedFileListener = l
    }

    fun setOnCheckToBeUpdatedFileByGLThreadListener(l: OnCheckToBeUpdatedFileByGLThreadListener?) {
        this.checkToBeUpdatedFileByGLThreadListener = l
    }

    fun setOnCheckToBeUpdatedFileUnityListener(l: OnCheckToBeUpdatedFileUnityListener) {
        this.checkToBeUpdatedFileUnityListener = l
    }

    fun setSplashWindowType(swt: SplashWindowType) {
        this.splashWindowType = swt
    }

    fun setShowSplashWindow(b: Boolean) {
        this.showSplashWindow = b
    }

    /**
     * Writes the same field as setAutoCheck, so whichever of the two is called last wins.
     */
    fun setChecksumEnabled(b: Boolean) {
        this.checksumEnabled = b
    }

    fun setStartableWithoutVersionInfo(b: Boolean) {
        this.startableWithoutVersionInfo = b
    }

    fun setUnityMode(b: Boolean) {
        this.unityMode = b
    }

    fun setBoostDownloadMode(boostMode: Boolean) {
        this.boostDownloadMode = boostMode
    }

    /**
     * 패치 완료 시 업데이트 안내 팝업 처리를 SSPatcher 에서 할지 설정
     */
    fun setProcessDefaultOnPatchComplete(b: Boolean) {
        this.processDefaultOnPatchComplete = b
    }

    /**
     * Downloaded files are checked against the list's MD5 (checksum) when on.
     */
    fun setAutoCheck(b: Boolean) {
        // Same field as setChecksumEnabled.
        this.checksumEnabled = b
    }

    /**
     * Silent: the patcher shows no update notice of its own when a patch completes.
     */
    fun setSilentMode(b: Boolean) {
        // The inverse of setProcessDefaultOnPatchComplete on the same field: silent true means
        // processDefaultOnPatchComplete is false.
        this.processDefaultOnPatchComplete = !b
    }

    /**
     * The device's user key (SSUDID) once the application is set, else null.
     */
    fun getUserKey(): String? {
        return application?.let { SSUDID.getSSUDID(it) }
    }

    fun setKidsForFamilyMode(set: Boolean) {
        this.isKidsForFamilyMode = set
    }

    fun isKidsForFamilyMode(): Boolean {
        return isKidsForFamilyMode
    }

    private fun isShownPopup(): Boolean {
        return shownPopup
    }

    /**
     * Remembers the path of the last list file that parsed successfully. The next
     * StateDownloadList reads that file back as the previous list data passed to the check
     * listeners.
     */
    private fun setLatestListDataFile(filename: String) {
        val sp: SharedPreferences? = getSharedPreferences()
        if (sp != null) {
            val editor: SharedPreferences.Editor? = sp.edit()
            if (editor != null) {
                editor.putString(prefKeyLatestListDataFile, filename)
                editor.apply()
            }
        }
    }

    /**
     * 데이터 업데이트를 하기 위해서 불러 줌.
     */
    fun startPatch() {
        // TestMode is read before posting. The toast itself is raised on the main-looper handler,
        // so startPatch may be called from any thread.
        val testMode: Boolean = application?.let { TestMode.isActivated(it) } ?: false
        handler.post {
            if (testMode) {
                Toast.makeText(application, "TestMode Activated", Toast.LENGTH_SHORT).show()
            }
        }
        // Per-run state is reset before dispatching, so a retry from the StateEnd dialog starts
        // with a fresh DownloadList and no blocking popup.
        shownPopup = false
        downloadList = DownloadList()
        patchStartTime = System.currentTimeMillis()
        initFirstLaunchedTimeMillis()
        // Every state posts its work to the handler, so startPatch returns before any checking or
        // downloading happens.
        commandDispatcher(PatchState.StateBegin)
    }

    /**
     * Deletes every history row. Afterwards each event inside its date range counts as never
     * shown, and Event.isAvailable returns true for it.
     */
    fun resetEventHistory() {
        val db: SQLiteDatabase = dbHelper.writableDatabase
        db.delete("event", null, null)
        db.close()
    }

    @JvmOverloads
    fun checkEvents(containerParent: ViewGroup? = null): Boolean {
        return checkEventsInternal(containerParent, false)
    }

    /**
     * Gives focus back to the view saved in the overlay's tag, then empties the overlay and
     * removes it from the parent it is actually attached to. Finally it clears eventDialog.
     */
    fun hideEventDialog(legacyParent: ViewGroup) {
        val dialogLayout = eventDialog
        if (dialogLayout != null) {
            // Set in checkEventsInternal to the activity's focused view from before the overlay
            // took focus. It may be null.
            val focusedView = dialogLayout.tag
            if (focusedView is View) {
                try {
                    focusedView.requestFocus()
                } catch (e: Throwable) {
                    Log.e(TAG, "", e)
                }
            }

            dialogLayout.visibility = View.GONE
            dialogLayout.removeAllViews()
            (dialogLayout.parent as ViewGroup).removeView(eventDialog)
        }

        eventDialog = null
    }

    /**
     * Returns None until setApplication has been called.
     */
    fun getNetworkMode(): NetworkMode {
        val app = application
        if (app != null) {
            return getNetworkMode(app.applicationContext)
        }
        return NetworkMode.None
    }

    fun isNetworkAvailable(): Boolean {
        val app = application
        if (app != null) {
            return isNetworkAvailable(app)
        }
        return false
    }

    fun isNetworkAvailable(c: Context): Boolean {
        val cm: ConnectivityManager =
            c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network means offline. StateCheckNetwork then goes straight to StateEnd, which
        // relies on cached files.
        val an: NetworkInfo = cm.activeNetworkInfo ?: return false
        return an.isConnected
    }

    /**
     * Only the stored parentActivity is used. Its task goes to the back, it finishes, and then the
     * app's own process is killed, so nothing queued after this call runs.
     */
    fun requestKillProcess(context: Context) {
        val act = parentActivity
        if (act != null) {
            act.moveTaskToBack(true)
            act.finish()
            Process.killProcess(Process.myPid())
        }
    }

    /**
     * Resolves the market from cmsId. The first three markets in the when branch are opened with
     * the app's package name, and any other market with appStoreId.
     */
    fun moveToAppStore() {
        val app = application ?: return

        var success = false
        val pkgName = app.packageName
        val market = SSMarket.findMarketFromCMSID(cmsId)
        if (market == null) {
            Log.e(TAG, "moveToAppStore findMarketFromCMSID return null")
        } else {
            success = when (market) {
                SSMarket.Market.GOOGLEPLAY,
                SSMarket.Market.SAMSUNG,
                SSMarket.Market.AMAZON -> SSMarket.INSTANCE.launchMarket(app, market, pkgName, true, false)
                else -> SSMarket.INSTANCE.launchMarket(app, market, appStoreId, true, false)
            }
        }

        // Reached when no market matches cmsId or launchMarket reports failure. The failure is
        // logged as a patcher_error event.
        if (!success) {
            SSWebLog.inst().addEventLog("patcher_error", "msg", "update_method_unsupported")
        }
    }

    fun getVersionUrl(): String {
        return this.versionUrl
    }

    fun getCMSID(): String {
        return this.cmsId
    }

    /**
     * Returns "" when nothing has been stored, which makes readListDataFromLocalFile look up an
     * empty path.
     */
    private fun getLatestListDataFile(): String {
        val sp = getSharedPreferences()
        var filename = ""
        if (sp != null) {
            val value = sp.getString(prefKeyLatestListDataFile, "")
            if (value != null) {
                filename = value
            }
        }
        return filename
    }

    /**
     * Preferences file named after TAG, private to the app. It holds the latest list-file path and
     * the first-launch time.
     */
    private fun getSharedPreferences(): SharedPreferences? {
        val app = application
        return app?.getSharedPreferences(TAG, Context.MODE_PRIVATE)
    }

    fun getDownloadList(): DownloadList {
        return this.downloadList
    }

    /**
     * Each Event helper opens the database through here and closes it after its single query.
     */
    fun getSSPatcherDB(readonly: Boolean): SQLiteDatabase {
        return if (readonly) dbHelper.readableDatabase else dbHelper.writableDatabase
    }

    /**
     * Used with the GL-thread listener. After the listener has filled downloadList, this appends
     * image-event files that have a local path and checksum, then continues to
     * StateCheckFileAndDownload.
     */
    fun resumeOnCheckToBeUpdatedFileByGLThread() {
        val vc = latestVerConfig
        if (vc != null) {
            val eventList = vc.eventList
            if (eventList != null) {
                for (e: Event in eventList) {
                    if (e.dialog.type == EventDialogType.Image) {
                        if (e.dialog.imageLocalPath.isNotEmpty() && e.dialog.imageChecksum.isNotEmpty()) {
                            downloadList.addDownloadElement(
                                e.dialog.imageUrl, e.dialog.imageChecksum, e.dialog.imageLocalPath, true
                            )
                        }
                    }
                }
            }
        }
        commandDispatcher(PatchState.StateCheckFileAndDownload)
    }

    /**
     * Decodes downloaded bytes as UTF-8. For null bytes it reads the file at the current config's
     * listDataLocalPath instead, which gives "" if no config or file exists.
     */
    fun readListDataFromFile(dataFileFromWeb: ByteArray?): String {
        var listDataFromWeb: String
        if (dataFileFromWeb != null) {
            listDataFromWeb = String(dataFileFromWeb, Charsets.UTF_8)
        } else {
            listDataFromWeb = readListDataFromLocalFile(latestVerConfig?.listDataLocalPath ?: "")
        }
        //  Json parsing할 때 UTF-8 BOM이 주석으로 처리되지 않도록 첫번째 글자가 UTF-8 BOM(0xFEFF)이면 이를 건너뛰도록 함.
        if (listDataFromWeb.isNotEmpty() && listDataFromWeb[0] == '\uFEFF') listDataFromWeb =
            listDataFromWeb.substring(1)
        return listDataFromWeb
    }

    /**
     * Returns "" for a missing or unreadable file, so callers test isNotEmpty instead of catching
     * errors.
     */
    fun readListDataFromLocalFile(path: String): String {
        val data: String? = FileHelper2.readTextFromFile(FileHelper2.getPrivateLocalFile2(path))
        return data ?: ""
    }

    /**
     * Returns null when the image file is not on disk, when decoding throws, or when no
     * parentActivity is set. In each case checkEventsInternal reports that no event was shown.
     */
    fun createImagePopupView(event: Event): ImagePopupView? {
        val imageFile = FileHelper2.getPrivateLocalFile2(event.dialog.imageLocalPath)
        if (!imageFile.exists()) return null

        val imageBitmap: Bitmap
        try {
            imageBitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
        } catch (e: Throwable) {
            Logger.e(TAG, "", e)
            return null
        }

        val act: Activity? = parentActivity
        if (act != null) {
            return ImagePopupView(act, imageBitmap)
        }
        return null
    }

    /**
     * Builds the alert for an Alert-type event. A button is added only when its label is
     * non-empty.
     */
    fun createTextPopupDialog(event: Event): Dialog {
        val url: String = event.url
        val builder: AlertDialog.Builder = AlertDialog.Builder(parentActivity)
        builder.setMessage(event.dialog.message)
        builder.setTitle(event.dialog.title)
        // OK records the click, notifies the close listener with true, and opens the event url,
        // with a referrer added when it is a store link.
        if (event.dialog.okBtn.isNotEmpty()) {
            builder.setPositiveButton(event.dialog.okBtn,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        event.onClickOk()
                        if (eventPopupClosedListener != null) {
                            eventPopupClosedListener?.onClosed(true)
                        }
                        val app = application
                        if (app != null) {
                            openUrlSafe(urlWithUTMFromEvent(app, url, event))
                        }
                    }
                })
        }
        if (event.dialog.closeBtn.isNotEmpty()) {
            builder.setNegativeButton(event.dialog.closeBtn,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        Logger.d(TAG, "close")
                        event.onClose()
                        if (eventPopupClosedListener != null) {
                            eventPopupClosedListener?.onClosed(false)
                        }
                    }
                })
        }
        // Back or an outside tap counts as a close, the same as the close button.
        builder.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface?) {
                Logger.d(TAG, "cancel")
                event.onClose()
                if (eventPopupClosedListener != null) {
                    eventPopupClosedListener?.onClosed(false)
                }
            }
        })
        return builder.create()
    }

    /**
     * 스토어 버전이 더 높으면 업데이트 안내 팝업을 띄움.
     * @return 패치 완료 처리를 계속 진행해도 되는지
     */
    private fun processDefaultOnPatchComplete(curActivity: Activity): Boolean {
        // Returns false when there is no version config or when a forced update blocks completion.
        // StateEnd then skips patchCompleteListener.
        val vc: VersionConfig = latestVerConfig ?: return false

        var localVersion: String
        try {
            val app = application
            if (app != null) {
                localVersion = app.packageManager.getPackageInfo(app.packageName, 0).versionName
            } else {
                localVersion = "0.0"
            }
        } catch (e: Exception) {
            localVersion = "0.0"
        }

        val curVer = ((localVersion.toDoubleOrNull() ?: localAppVersion) * 1000.0).toInt()
        val cloudVer = (vc.appInfoVer * 1000.0).toInt()

        // && binds tighter than ||. The blocking dialog therefore appears when the store version
        // is newer and either force_update is set or list data is expected but none was loaded.
        if (curVer < cloudVer && (vc.appInfoForceUpdate || vc.listDataUrl.isNotEmpty() && latestListConfig == null)) {
            val dialog = AlertDialog.Builder(curActivity)
                .setTitle(R.string.sspatcher_notice_dlg_title)
                .setMessage(vc.appInfoNotice)
                .setPositiveButton(R.string.sspatcher_dlg_update) { _, _ ->
                    SSWebLog.inst().addEventLog("patcher_update", "button", "ok")
                    moveToAppStore()
                }
                .setCancelable(true)
                .setOnCancelListener { }
                .create()

            // Any dismissal, including one after the update button has opened the store, kills the
            // process. The app cannot continue past a forced update.
            dialog.setOnDismissListener {
                requestKillProcess(curActivity)
            }

            dialog.show()

            shownPopup = true
            return false
        }
        // Only reached when neither blocking condition held. The user may cancel this dialog, and
        // completion goes on either way.
        if (curVer < cloudVer && !vc.appInfoForceUpdate) {
            AlertDialog.Builder(curActivity)
                .setTitle(R.string.sspatcher_notice_dlg_title)
                .setMessage(vc.appInfoNotice)
                .setPositiveButton(R.string.sspatcher_dlg_update) { _, _ ->
                    SSWebLog.inst().addEventLog("patcher_update", "button", "ok")
                    moveToAppStore()
                }
                .setNegativeButton(R.string.sspatcher_dlg_cancel) { _, _ -> }
                .setCancelable(true)
                .show()

            // This dialog never blocks completion.
            shownPopup = false
        }
        return true
    }

    /**
     * Shows at most one event. forceExpose lets an event in its date range bypass exposure history
     * and the kids-mode hold.
     */
    private fun checkEventsInternal(containerParent: ViewGroup?, forceExpose: Boolean): Boolean {
        val vc: VersionConfig = latestVerConfig ?: return false
        if (vc.eventList == null) return false

        // Without an explicit container, the overlay goes into the activity's decor root view.
        val rootLayout: ViewGroup? = containerParent
            ?: parentActivity?.let { act -> act.window?.decorView?.rootView as ViewGroup }

        if (rootLayout != null) {
            // Any overlay already present is removed first, so repeated calls never stack popups.
            hideEventDialog(rootLayout)
        }

        // The custom listener may take over event handling. If it throws, the error is logged and
        // the built-in handling runs.
        if (customCheckEventListener != null) {
            try {
                val param: CustomCheckEventParams = CustomCheckEventParams()
                param.inActivity = parentActivity
                param.inRootLayout = containerParent
                customCheckEventListener?.onCustomCheckEvent(param)

                if (param.outSkipSSPatcherEvent) {
                    return param.outCheckEventReturnValueIfSkipped
                }
            } catch (e: Throwable) {
                Logger.e(TAG, "", e)
            }
        }

        // dialog를 띄울 이벤트를 알아냄
        val e: Event? = getEventToShow(forceExpose)
        // getEventToShow picks the first available event. The chosen event is then checked again
        // against the caller's forceExpose before anything is shown.
        val nowTime: Long = System.currentTimeMillis()
        if (e == null || !e.isAvailable(nowTime, forceExpose)) {
            return false
        }

        // Alert events become a standard dialog and never set eventDialog. Image events build an
        // overlay, or return false when createImagePopupView gives null.
        if (e.dialog.type == EventDialogType.Alert) {
            createTextPopupDialog(e).show()
        } else {
            //  이미지 dialog에 넣기 위해 이미지 로딩
            val popupView = createImagePopupView(e) ?: return false

            //  이미지 클릭시 처리
            val imageOk = e.dialog.imageOk
            // Without an ok_rect, the image has no OK area, and only the close area or the back
            // key can close it.
            if (imageOk != null) {
                val url: String = e.url
                popupView.addClickArea(imageOk, View.OnClickListener {
                    e.onClickOk()
                    if (rootLayout != null) {
                        hideEventDialog(rootLayout)
                    }
                    eventPopupClosedListener?.onClosed(true)
                    val app = application
                    if (app != null) {
                        openUrlSafe(urlWithUTMFromEvent(app, url, e))
                    }
                })
            }
            val imageClose = e.dialog.imageClose
            if (imageClose != null) {
                popupView.addClickArea(imageClose, View.OnClickListener {
                    e.onClose()
                    if (rootLayout != null) {
                        hideEventDialog(rootLayout)
                    }
                    eventPopupClosedListener?.onClosed(false)
                })
            }

            val focusedView: View? = parentActivity?.currentFocus

            // 다시 dialog에 넣어서 여기저기 뿌려주게
            val parent: RelativeLayout = RelativeLayout(parentActivity)
            // Alpha 175 of 255 dims the screen behind the popup.
            parent.setBackgroundColor(Color.argb(175, 0, 0, 0))

            // 이미지 크기에 맞게 처리해 놓음...
            val layoutParams: RelativeLayout.LayoutParams =
                popupView.layoutParams as RelativeLayout.LayoutParams
            // The cast requires popupView to already carry RelativeLayout.LayoutParams, which are
            // then centred in the overlay.
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
            parent.addView(popupView, layoutParams)

            // 키 입력 가능하도록 해놓고
            parent.isFocusableInTouchMode = true
            // Focus must move to the overlay so that its key listener receives the back key.
            parent.isFocusable = true
            parent.requestFocus()
            // Saved so that hideEventDialog can give focus back to the previously focused view.
            parent.tag = focusedView

            // 팝업 바깥 클릭은 소비만 함
            parent.setOnClickListener { }

            // 백버튼 처리
            parent.setOnKeyListener(object : View.OnKeyListener {
                // The back key closes the popup only on ACTION_UP, but both DOWN and UP return
                // true, so the activity never sees the press. Other keys return false and pass
                // through.
                override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.action == KeyEvent.ACTION_UP) {
                            e.onClose()
                            if (rootLayout != null) {
                                hideEventDialog(rootLayout)
                            }
                            eventPopupClosedListener?.onClosed(false)
                        }
                        return true
                    } else {
                        // 나머지 키는 그대로 보냄
                        return false
                    }
                }
            })

            // Stored before the view is attached. A later hideEventDialog call finds it through
            // this field.
            eventDialog = parent

            // 팝업 띄움
            if (rootLayout != null) {
                rootLayout.addView(
                    parent,
                    RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                    )
                )
            }
        }

        // Records the showing in the history table, after the dialog or overlay is up. LinkedEvent
        // skips the write.
        e.onShow()
        return true
    }

    /**
     * Scans events in config order and returns the first available one. A linked-prefix event
     * replaces the whole list and is always treated as forced.
     */
    fun getEventToShow(forceExpose: Boolean): Event? {
        val now: Long = System.currentTimeMillis()
        val cfg: VersionConfig = latestVerConfig ?: return null

        var list: ArrayList<Event> = cfg.eventList ?: ArrayList()
        // Starts from the caller's flag. It is raised to true only for a linked event.
        var bExposeAnyway: Boolean = forceExpose

        // prefix가 맞는 게 있으면 이것만 보여줌.
        val prefixEvent: Event? = getLinkedPopupEvent(now)
        if (prefixEvent != null) {
            list = ArrayList(1)
            list.add(prefixEvent)

            bExposeAnyway = true
        }

        for (i in 0 until list.size) {
            val e: Event = list[i]
            if (e.isAvailable(now, bExposeAnyway)) {
                return e
            }
        }

        return null
    }

    /**
     * Reads a linked event id prefix and an expiry time from the app properties. Returns a
     * one-shot copy of the first event whose id starts with that prefix.
     */
    private fun getLinkedPopupEvent(nowMillis: Long): Event? {
        val app = application
        val eventIdPrefix: String
        val expiredTime: String
        if (app != null) {
            eventIdPrefix = SSAppProperty.getAppProperty(app, APP_PROPERTY_LINKED_POPUP_EVENT_ID_PREFIX, "")
                .trim { it <= ' ' }
            expiredTime = SSAppProperty.getAppProperty(app, APP_PROPERTY_LINKED_POPUP_EVENT_EXPIRED_TIME, "0")
                .trim { it <= ' ' }
        } else {
            expiredTime = ""
            eventIdPrefix = ""
        }

        // No prefix set means no linked event, so the expiry value is never looked at.
        if (eventIdPrefix.isEmpty()) return null

        // An expiry that is not a number leaves Long.MAX_VALUE, so that link never expires.
        var expiredMillis = Long.MAX_VALUE
        try {
            expiredMillis = expiredTime.toLong()
        } catch (e: NumberFormatException) {
            Logger.e(TAG, "", e)
        }
        // An expired link clears both properties and returns null.
        if (nowMillis > expiredMillis) {
            LinkedEvent.unset()
            return null
        }

        val eventList = latestVerConfig?.eventList
        if (eventList != null) {
            for (event in eventList) {
                // Example: with prefix "spring" and events "summer_1" and "spring_a", "spring_a"
                // is chosen. The properties are cleared first, so the next check will not find the
                // link again.
                if (event.eventId.startsWith(eventIdPrefix)) {
                    LinkedEvent.unset()
                    return LinkedEvent(event)
                }
            }
        }
        return null
    }

    /**
     * Stays null until StateDownloadVersion has run, or until StateEnd or
     * loadLatestVerConfigsAndListConfigForSafe loads the cached file.
     */
    fun getVersionConfig(): VersionConfig? {
        return this.latestVerConfig
    }

    /**
     * When nothing is loaded, every call returns a fresh empty ListConfig, so changes to it are
     * not kept.
     */
    fun getListConfig(): ListConfig {
        return this.latestListConfig ?: ListConfig()
    }

    /**
     * Parses the version JSON into a VersionConfig. Only events whose timezone, language and
     * country conditions all match this device are kept.
     */
    private fun getVersionInfoFromJSon(jsonString: String): VersionConfig {
        // 버전 값 조사하기
        val vc: VersionConfig = VersionConfig()

        // Java's Locale reports legacy codes for Hebrew and Indonesian ("iw", "in"). They are
        // mapped to "he" and "id" so that the config's localized keys and language lists match.
        val l = Locale.getDefault()
        var languageCode = l.language.lowercase(Locale.US)
        val countryCode = l.country.uppercase(Locale.US)
        if ("iw" == languageCode) {
            languageCode = "he"
        } else if ("in" == languageCode) {
            languageCode = "id"
        }

        val tz = TimeZone.getDefault()
        // Uses the raw offset, which excludes daylight saving. For example, UTC+9 gives 32400000
        // ms, which becomes 32400 seconds and must appear as an integer in an event's timezone
        // array.
        val tzOffsetSec = tz.rawOffset / 1000

        try {
            // Every key below is looked up as "name.<lang>" first, so the server can localize any
            // field, including whole nested objects.
            val jo = LocalizedJSONObject(JSONObject(jsonString), languageCode)

            // A missing listdata or app_info object throws. The catch below then returns a
            // VersionConfig whose later fields keep their defaults.
            val joListData = jo.getJSONObject(VersionConfig.FieldListData)
            vc.listDataUrl = joListData.optString(VersionConfig.FieldUrl, "")
            vc.listDataHash = joListData.optString(VersionConfig.FieldChecksum, "")
            vc.listDataLocalPath = joListData.optString(VersionConfig.FieldLocalPath, "")

            val joAppInfo = jo.getJSONObject(VersionConfig.FieldAppInfo)
            vc.appInfoNotice = joAppInfo.optString(VersionConfig.FieldNotice, "")
            // The default of -1.0 scales to -1000, so a missing version never looks newer than the
            // local app and never triggers an update.
            vc.appInfoVer = joAppInfo.optDouble(VersionConfig.FieldVersion, -1.0)
            vc.appInfoForceUpdate = joAppInfo.optInt(VersionConfig.FieldForceUpdate, 0) == 1

            val joEventList = jo.optJSONArray(VersionConfig.FieldEvent)
            // eventList is assigned only after the loop finishes. A JSONException inside any event
            // therefore leaves eventList null, and all events are dropped.
            vc.eventList = null
            val eventList = ArrayList<Event>()
            for (i in 0 until joEventList.length()) {
                val joEvent = LocalizedJSONObject(joEventList.getJSONObject(i), languageCode)
                val joTimezone = joEvent.optJSONArray(Event.FieldTimeZone)
                val joLanguage = joEvent.optJSONArray(Event.FieldLanguage)

                // timezone, language, country 조건이 모두 맞아야 함
                var matchCount = 0
                // matchCount gains one point each for timezone, language and country. An empty
                // timezone or language array counts as a match. Example: timezone [32400],
                // language ["ko"] and no country lists on a UTC+9 Korean device give 3.
                if (joTimezone.length() != 0) {
                    for (j in 0 until joTimezone.length()) {
                        if (joTimezone.getInt(j) == tzOffsetSec) {
                            matchCount = 1
                            break
                        }
                    }
                } else {
                    matchCount = 1
                }

                if (joLanguage.length() != 0) {
                    for (j in 0 until joLanguage.length()) {
                        val cond = joLanguage.getString(j)
                        // Language entries are compared without regard to case, so "KO" matches
                        // "ko".
                        if (cond.compareTo(languageCode, ignoreCase = true) == 0) {
                            matchCount++
                            break
                        }
                    }
                } else {
                    matchCount++
                }

                // The country point comes from isPermittedCountry, which applies both the
                // restricted and the allowed lists.
                if (isPermittedCountry(joEvent, countryCode)) {
                    matchCount++
                }

                // Only events scoring all three points are built. Anything less is skipped
                // silently.
                if (matchCount == 3) {
                    val event = Event()
                    event.eventId = joEvent.getString(Event.FieldEventId)
                    event.startDate = joEvent.getString(Event.FieldStartDate)
                    event.endDate = joEvent.getString(Event.FieldEndDate)
                    event.url = joEvent.optString(Event.FieldUrl, "")
                    event.urlInApp = joEvent.optBoolean(Event.FieldUrlInApp, false)

                    // Defaults are set first. optJSONObject returns an empty wrapper when
                    // condition is missing, so the optX reads below fall back to the same
                    // defaults.
                    event.conditionCheckScheme = ""
                    event.conditionCheckSchemeInstalled = "not"
                    event.conditionRunInstalledApp = false
                    event.conditionPaid = "both"
                    val joCondition = joEvent.optJSONObject(Event.FieldCondition)
                    event.conditionCheckScheme = joCondition.optString(Event.FieldCondition_CheckScheme, "")
                    event.conditionCheckSchemeInstalled =
                        joCondition.optString(Event.FieldCondition_CheckSchemeInstalled, "not")
                    event.conditionRunInstalledApp =
                        joCondition.optBoolean(Event.FieldCondition_RunInstalledApp, false)
                    event.conditionPaid = joCondition.optString(Event.FieldCondition_Paid, "both")

                    // dialog, its type and the expose object are required. The type "image" (in
                    // any case) selects an image popup, and anything else is treated as an alert.
                    val joDialog = joEvent.getJSONObject(Event.FieldDialog)
                    val dialogType = joDialog.getString(Event.FieldDialogType)
                    event.dialog = EventDialog()
                    if (dialogType.compareTo(Event.FieldDialogTypeImage, ignoreCase = true) == 0) {
                        event.dialog.type = EventDialogType.Image
                        val joImage = joDialog.getJSONObject(Event.FieldDialogTypeImage)
                        event.dialog.imageLocalPath = joImage.getString("localpath")
                        event.dialog.imageChecksum = joImage.getString("checksum")
                        event.dialog.imageUrl = joImage.getString("url")
                        // Each rect array is [x, y, width, height], converted to Rect edges. For
                        // example, [10, 20, 100, 40] becomes Rect(10, 20, 110, 60).
                        val okRect = joDialog.optJSONArray(Event.FieldDialogOkRect)
                        val closeRect = joDialog.getJSONArray(Event.FieldDialogCloseRect)
                        event.dialog.imageOk = Rect(
                            okRect.getInt(0),
                            okRect.getInt(1),
                            okRect.getInt(0) + okRect.getInt(2),
                            okRect.getInt(1) + okRect.getInt(3)
                        )
                        event.dialog.imageClose = Rect(
                            closeRect.getInt(0),
                            closeRect.getInt(1),
                            closeRect.getInt(0) + closeRect.getInt(2),
                            closeRect.getInt(1) + closeRect.getInt(3)
                        )
                    } else {
                        event.dialog.type = EventDialogType.Alert
                        event.dialog.title = joDialog.getString(Event.FieldTitle)
                        event.dialog.message = joDialog.getString(Event.FieldMessage)
                        event.dialog.okBtn = joDialog.optString(Event.FieldDialogOkBtn, "")
                        event.dialog.closeBtn = joDialog.getString(Event.FieldDialogCloseBtn)
                    }

                    // An expose type that matches none of the three names keeps Event's default,
                    // Times.
                    val joExpose = joEvent.getJSONObject(Event.FieldExpose)
                    val exposeType = joExpose.getString(Event.FieldExposeType)
                    if (exposeType.compareTo(Event.FieldExposeTypePeriod, ignoreCase = true) == 0) {
                        event.exposeType = EventExposeType.Period
                    } else if (exposeType.compareTo(Event.FieldExposeTypeTimes, ignoreCase = true) == 0) {
                        event.exposeType = EventExposeType.Times
                    } else if (exposeType.compareTo(Event.FieldExposeTypeUntilOk, ignoreCase = true) == 0) {
                        event.exposeType = EventExposeType.UntilOk
                    }
                    // exposeValue means hours for Period, a number of showings for Times, and
                    // nothing for UntilOk.
                    event.exposeValue = joExpose.getInt(Event.FieldExposeValue)
                    eventList.add(event)
                }
            }
            vc.eventList = eventList
        } catch (e: JSONException) {
            // 파싱 실패 시 그때까지 읽은 값만 가진 채로 리턴
        }
        // Any JSONException above is swallowed. The returned config holds the fields that were
        // read before the failure.
        return vc
    }

    /**
     * @param countryCode 대문자 국가 코드.
     * @return 이벤트의 국가 제한/허용 조건에 맞는지.
     */
    private fun isPermittedCountry(joEvent: LocalizedJSONObject, countryCode: String): Boolean {
        // The restricted list wins over the allowed list. An empty allowed list permits every
        // country not restricted. Example: restricted ["kr"] on a KR device returns false even if
        // KR is also allowed.
        val joCondition = joEvent.optJSONObject(Event.FieldCondition)
        val restricted = joCondition.optJSONArray(Event.FieldCondition_RestrictedCountry)
        if (restricted.length() != 0) {
            val restrictedList = ArrayList<String>()
            for (i in 0 until restricted.length()) {
                val country = restricted.getString(i)
                restrictedList.add(country.uppercase(Locale.US))
            }
            if (restrictedList.contains(countryCode)) {
                return false
            }
        }

        val allowed = joCondition.optJSONArray(Event.FieldCondition_AllowedCountry)
        if (allowed.length() > 0) {
            val allowedList: MutableList<String> = ArrayList()
            for (i in 0 until allowed.length()) {
                val country = allowed.getString(i)
                allowedList.add(country.uppercase(Locale.US))
            }
            return allowedList.contains(countryCode)
        }
        return true
    }

    /**
     * Each state posts its work to the main-looper handler and then dispatches the next state.
     * currState is assigned at once, before the posted work runs.
     */
    fun commandDispatcher(nextState: PatchState) {
        when (nextState) {
            // Builds the splash dialog only when showSplashWindow is on. StateEnd dismisses it.
            PatchState.StateBegin -> handler.post {
                if (showSplashWindow) {
                    if (splashWindowType == SplashWindowType.SpinType) {
                        val app = application
                        if (app != null) {
                            val dialog = ProgressDialog(parentActivity)
                            dialog.setMessage(app.getString(R.string.sspatcher_check_update))
                            updateDialog = dialog
                        }
                    } else if (splashWindowType == SplashWindowType.ProgressBarType) {
                        val app = application
                        if (app != null) {
                            val dialog = ProgressDialog(parentActivity)
                            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                            // A max of 1 with progress 0 marks the checking stage. StateDiffList
                            // sets the progress to 1, and changeProgressBarStatus later replaces
                            // both values with file counts.
                            dialog.max = 1
                            dialog.progress = 0
                            dialog.setMessage(app.getString(R.string.sspatcher_check_update))
                            updateDialog = dialog
                        }
                    }
                    updateDialog?.setCanceledOnTouchOutside(false)
                    updateDialog?.show()
                }
                commandDispatcher(PatchState.StateCheckAirplainMode)
            }

            // Only forwards to the network check; nothing is tested in this state.
            PatchState.StateCheckAirplainMode -> handler.post {
                commandDispatcher(PatchState.StateCheckNetwork)
            }

            // Offline goes straight to StateEnd, whose fallback then loads the cached version and
            // list files.
            PatchState.StateCheckNetwork -> handler.post {
                if (!isNetworkAvailable()) {
                    commandDispatcher(PatchState.StateEnd)
                } else {
                    commandDispatcher(PatchState.StateDownloadVersion)
                }
            }

            // Loads the cached version.json first so events and config are available even if the
            // download fails. An empty cache counts as the first launch after install.
            PatchState.StateDownloadVersion -> handler.post {
                var vc = VersionConfig()
                val localJson: String =
                    FileHelper2.readTextFromFile(FileHelper2.getPrivateLocalFile2(versionConfigLocalFileName)) ?: ""
                if (localJson.isNotEmpty()) {
                    vc = getVersionInfoFromJSon(localJson)
                } else {
                    firstTimeAppInstallListener?.onFirstTime()
                }
                // From here on latestVerConfig is never null. StateEnd's reload of the cache
                // therefore only matters when this state was skipped, for example while offline.
                latestVerConfig = vc

                val downloader = LiteFileDownloadManager(versionUrl)
                Logger.d(TAG, String.format("StateDownLoadVersion:%s", versionUrl))
                downloader.setOnDownloadCompleteListener(object : LiteFileDownloadManager.OnDownloadCompleteListener {
                    override fun onComplete(statusCode: Int, success: Boolean, timedOut: Boolean) {
                        // A timeout or failure keeps the config read from the cache and ends the
                        // patch.
                        if (!timedOut && success) {
                            if (!success || statusCode != 200) {
                                commandDispatcher(PatchState.StateEnd)
                                return
                            }
                            val versionText = downloader.getHttpText()
                            val newConfig = getVersionInfoFromJSon(versionText)
                            latestVerConfig = newConfig
                            // The cache is rewritten only after a successful download with status
                            // 200.
                            FileHelper2.writeTextToFile(
                                FileHelper2.getPrivateLocalFile2(versionConfigLocalFileName), versionText
                            )
                            // Example: local 1.5 gives 1500 and server 1.6 gives 1600, so the list
                            // download is skipped and StateEnd may offer the update. A local
                            // version equal to or newer than the server's continues to the list
                            // download.
                            if ((localAppVersion * 1000).toInt() >= (newConfig.appInfoVer * 1000).toInt()) {
                                commandDispatcher(PatchState.StateDownloadList)
                            } else {
                                commandDispatcher(PatchState.StateEnd)
                            }
                        } else {
                            // the config read from the cached version.json stays in use
                            commandDispatcher(PatchState.StateEnd)
                        }
                    }
                })
                downloader.startDownload()
            }

            PatchState.StateDownloadList -> handler.post {
                val vc = latestVerConfig

                // 이전에 받아둔 list data
                val prevText = readListDataFromLocalFile(getLatestListDataFile())
                // The previous list comes from the path stored in the preferences, not from the
                // new config. It is passed to the check listeners as prevJsonData.
                if (prevText.isNotEmpty()) {
                    try {
                        val prev = ListConfig()
                        prev.data = JSONObject(prevText).optString(ListConfig.FieldData, "")
                        prevListConfig = prev
                    } catch (e: JSONException) {
                        Logger.d(TAG, e.toString())
                    }
                }

                // A config without list data skips the download and goes straight to diffing, with
                // latestListConfig possibly still null.
                if (vc == null || vc.listDataUrl.isEmpty()) {
                    commandDispatcher(PatchState.StateDiffList)
                    return@post
                }

                val downloader = LiteFileDownloadManager(vc.listDataUrl)
                downloader.setOnDownloadCompleteListener(object : LiteFileDownloadManager.OnDownloadCompleteListener {
                    override fun onComplete(statusCode: Int, success: Boolean, timedOut: Boolean) {
                        // Any failed download ends the patch. StateEnd then tries the list file
                        // already on disk.
                        if (timedOut || !success || statusCode != 200) {
                            commandDispatcher(PatchState.StateEnd)
                            return
                        }
                        val listFile = FileHelper2.getPrivateLocalFile2(vc.listDataLocalPath)
                        // The bytes are written before they are checked. On an MD5 mismatch the
                        // file is deleted, so StateEnd finds no list there and, unless startable
                        // without version info, shows the failure dialog.
                        FileHelper2.writeBytesToFile(listFile, downloader.getHttpByte())
                        if (checksumEnabled
                            && !FileHelper2.getMD5(listFile).equals(vc.listDataHash, ignoreCase = true)
                        ) {
                            listFile.delete()
                            commandDispatcher(PatchState.StateEnd)
                            return
                        }
                        try {
                            val latest = ListConfig()
                            // The downloaded bytes are parsed with any BOM stripped. The path is
                            // remembered only when parsing succeeds, so the next run diffs against
                            // the last good list.
                            latest.data = JSONObject(readListDataFromFile(downloader.getHttpByte()))
                                .optString(ListConfig.FieldData, "")
                            latestListConfig = latest
                            setLatestListDataFile(vc.listDataLocalPath)
                        } catch (e: JSONException) {
                            Logger.d(TAG, e.toString())
                        }
                        commandDispatcher(PatchState.StateDiffList)
                    }
                })
                downloader.startDownload()
            }

            // Counters and both lists are emptied before a listener fills them, so elements from
            // an earlier pass never carry over.
            PatchState.StateDiffList -> handler.post {
                downloadList.downloadCnt = 0
                downloadList.list.clear()
                downloadList.listDelete.clear()
                if (unityMode) {
                    if (checkToBeUpdatedFileUnityListener != null) {
                        // Sets the bar to 1 of the max of 1 set in StateBegin, showing that the
                        // checking stage has finished.
                        if (updateDialog != null && splashWindowType == SplashWindowType.ProgressBarType) {
                            updateDialog?.progress = 1
                        }
                        // The unity listener receives only the two JSON texts. This branch
                        // dispatches no next state.
                        checkToBeUpdatedFileUnityListener?.onCheck(
                            latestListConfig?.data ?: "", prevListConfig?.data ?: ""
                        )
                    }
                } else if (checkToBeUpdatedFileByGLThreadListener != null) {
                    // The GL-thread branch also stops here. Its caller continues through
                    // resumeOnCheckToBeUpdatedFileByGLThread once downloadList is filled.
                    if (updateDialog != null && splashWindowType == SplashWindowType.ProgressBarType) {
                        updateDialog?.progress = 1
                    }
                    checkToBeUpdatedFileByGLThreadListener?.onCheck(
                        latestListConfig?.data ?: "", prevListConfig?.data ?: "", downloadList
                    )
                } else {
                    // The plain branch always continues, whether or not a listener is set, and
                    // ignores the listener's return value.
                    if (checkToBeUpdatedFileListener != null) {
                        Logger.d(TAG, "latestListConfig != null && mPrevListConfig != null")
                        if (updateDialog != null && splashWindowType == SplashWindowType.ProgressBarType) {
                            updateDialog?.progress = 1
                        }
                        checkToBeUpdatedFileListener?.onCheck(
                            latestListConfig?.data ?: "", prevListConfig?.data ?: "", downloadList
                        )
                    }
                    // Image event files are added after the listener's entries. The add method
                    // skips duplicate url and local path pairs.
                    val eventList = latestVerConfig?.eventList
                    if (eventList != null) {
                        for (e: Event in eventList) {
                            if (e.dialog.type == EventDialogType.Image
                                && e.dialog.imageUrl.isNotEmpty()
                                && e.dialog.imageLocalPath.isNotEmpty()
                                && e.dialog.imageChecksum.isNotEmpty()
                            ) {
                                downloadList.addDownloadElement(
                                    e.dialog.imageUrl, e.dialog.imageChecksum, e.dialog.imageLocalPath, true
                                )
                            }
                        }
                    }
                    commandDispatcher(PatchState.StateCheckFileAndDownload)
                }
            }

            // Deletes the files queued for removal, then checks each listed file by MD5. Files
            // that already match count as done, and the rest are downloaded.
            PatchState.StateCheckFileAndDownload -> handler.post {
                Logger.d(TAG, String.format(Locale.US, "download list cnt(%d)", downloadList.list.size))
                for (r in downloadList.listDelete) {
                    Logger.d(TAG, String.format("remove file(%s)", r))
                    FileHelper2.getPrivateLocalFile2(r).delete()
                }
                changeProgressBarStatus(0, downloadList.list.size)
                if (downloadStatusListener != null) {
                    downloadStatusListener?.onDownloadStatus(0, downloadList.list.size)
                }

                // The boost flag is copied so that the shutdown check in the callbacks uses the
                // value from when this pass started.
                val boostMode = boostDownloadMode
                val executor: ThreadPoolExecutor =
                    if (boostMode) ThreadExecutor() else SSNetworkThreadExecutor.obtainInstance()
                // Example: three elements, one already matching. downloadCnt becomes 1 here and
                // two downloads start. Each callback adds one, and the callback that brings the
                // count to 3 dispatches StateEnd.
                for (el in downloadList.list) {
                    val localHash = FileHelper2.getMD5(FileHelper2.getPrivateLocalFile2(el.localPath))
                    var needDownload = true
                    // An empty hash means there is no readable local file, so the file is
                    // downloaded without deleting anything.
                    if (localHash.isNotEmpty()) {
                        if (localHash.equals(el.hash, ignoreCase = true)) {
                            Logger.d(
                                TAG,
                                String.format("already downloaded(%s,%s,%s)", el.url, el.localPath, el.hash)
                            )
                            downloadList.downloadCnt = downloadList.downloadCnt + 1
                            changeProgressBarStatus(downloadList.downloadCnt, downloadList.list.size)
                            downloadStatusListener?.onDownloadStatus(downloadList.downloadCnt, downloadList.list.size)
                            needDownload = false
                        } else if (el.deleteLocalFileIfInvalid) {
                            Logger.d(
                                TAG,
                                String.format("old file. delete(%s,%s,%s)", el.url, el.localPath, el.hash)
                            )
                            // A stale local file is removed before its replacement is fetched, but
                            // only when the element allows it.
                            FileHelper2.getPrivateLocalFile2(el.localPath).delete()
                        }
                    }

                    // Every element not already counted starts a download of its own, each with
                    // its own downloader and callback.
                    if (needDownload) {
                        val downloader = LiteFileDownloadManager(el.url)
                        downloader.setOnDownloadCompleteListener(object : LiteFileDownloadManager.OnDownloadCompleteListener {
                            override fun onComplete(statusCode: Int, success: Boolean, timedOut: Boolean) {
                                val info = String.format("download file (%s,%s,%s)", el.url, el.localPath, el.hash)
                                Logger.d(TAG, "Result: $statusCode $success $timedOut $info")
                                // A failed download or a hash mismatch still counts as finished,
                                // so the pass always reaches StateEnd. The file is then simply
                                // missing until the next patch.
                                if (success && statusCode == 200) {
                                    val file = FileHelper2.getPrivateLocalFile2(el.localPath)
                                    FileHelper2.writeBytesToFile(file, downloader.getHttpByte())
                                    // A download whose MD5 differs from the list's hash is deleted
                                    // at once, so a wrong file never stays on disk.
                                    if (!FileHelper2.getMD5(file).equals(el.hash, ignoreCase = true)) {
                                        Logger.d(
                                            TAG,
                                            String.format(
                                                "download file but old. delete it (%s,%s,%s)",
                                                el.url, el.localPath, el.hash
                                            )
                                        )
                                        file.delete()
                                    }
                                }
                                downloadList.downloadCnt = downloadList.downloadCnt + 1
                                changeProgressBarStatus(downloadList.downloadCnt, downloadList.list.size)
                                downloadStatusListener?.onDownloadStatus(
                                    downloadList.downloadCnt, downloadList.list.size
                                )
                                // Only the callback that reaches the total moves on. With boost
                                // mode, the executor is shut down on the handler.
                                if (downloadList.downloadCnt >= downloadList.list.size) {
                                    handler.post {
                                        if (boostMode) {
                                            executor.shutdown()
                                        }
                                    }
                                    Logger.d(TAG, "download finish")
                                    commandDispatcher(PatchState.StateEnd)
                                }
                            }
                        })
                        downloader.startDownload()
                    }
                }

                // Covers an empty list and the case where every file already matched, since then
                // no callback would ever dispatch StateEnd.
                if (downloadList.downloadCnt >= downloadList.list.size) {
                    Logger.d(TAG, "download finish")
                    commandDispatcher(PatchState.StateEnd)
                }
            }

            // Loads whatever configs are still missing from disk, closes the splash, and then
            // either blocks with a retry/exit dialog or reports completion.
            PatchState.StateEnd -> handler.post {
                var continueComplete = true
                // Null only when StateDownloadVersion never ran. The cached version.json is used
                // then.
                if (latestVerConfig == null) {
                    val versionText: String =
                        FileHelper2.readTextFromFile(FileHelper2.getPrivateLocalFile2(versionConfigLocalFileName)) ?: ""
                    if (versionText.isNotEmpty()) {
                        latestVerConfig = getVersionInfoFromJSon(versionText)
                    }
                }
                // The list is read from the config's own listDataLocalPath. After a checksum
                // failure that file has already been deleted.
                if (latestVerConfig != null && latestListConfig == null) {
                    val listText: String = FileHelper2.readTextFromFile(
                        FileHelper2.getPrivateLocalFile2(latestVerConfig?.listDataLocalPath ?: "")
                    ) ?: ""
                    if (listText.isNotEmpty()) {
                        try {
                            val jo = JSONObject(listText)
                            latestListConfig = ListConfig()
                            latestListConfig?.data = jo.optString(ListConfig.FieldData, "")
                        } catch (e: JSONException) {
                            Log.d(TAG, e.toString())
                        }
                    }
                }

                // The splash is closed before any further dialog, so it never covers the failure
                // or update dialogs.
                updateDialog?.dismiss()
                updateDialog = null

                val listDataUrl: String = latestVerConfig?.listDataUrl ?: ""
                // Example: first launch while offline leaves no cached version file, so
                // latestVerConfig is null and the dialog appears. With a cached version and list,
                // the app starts offline.
                if (!startableWithoutVersionInfo
                    && (latestVerConfig == null || listDataUrl.isNotEmpty() && latestListConfig == null)
                ) {
                    val builder = AlertDialog.Builder(parentActivity)
                    builder.setMessage(R.string.sspatcher_fatal_failed_to_connect_to_server)
                    builder.setTitle(R.string.sspatcher_fatal_dlg_title)
                    // Retry runs the whole flow again from StateBegin with fresh per-run state.
                    builder.setPositiveButton(R.string.sspatcher_dlg_retry) { _, _ ->
                        startPatch()
                    }
                    // Exit and cancel both end the app through requestKillProcess.
                    builder.setNegativeButton(R.string.sspatcher_dlg_exit) { _, _ ->
                        val act = parentActivity
                        if (act != null) {
                            requestKillProcess(act)
                        }
                    }
                    builder.setOnCancelListener {
                        val act = parentActivity
                        if (act != null) {
                            requestKillProcess(act)
                        }
                    }
                    SSWebLog.inst().addEventLog("patcher_error", "msg", "first_connection_failed")
                    builder.show()
                } else {
                    // Success logs start_app with the paid flag as "y" or "n", then starts the
                    // SSWebLog session.
                    val app = application
                    val paid = if (app != null) SSAppProperty.isPaidUser(app) else false
                    SSWebLog.inst().addEventLog("start_app", "pu", if (paid) "y" else "n")
                    SSWebLog.inst().startSession()
                    SSWebLog.inst().setAppState(1)
                    // The update notice may return false for a forced update, which suppresses
                    // patchCompleteListener.
                    if (processDefaultOnPatchComplete) {
                        val act = parentActivity
                        if (act != null) {
                            continueComplete = processDefaultOnPatchComplete(act)
                        }
                    }
                    if (patchCompleteListener != null && continueComplete) {
                        patchCompleteListener?.onComplete()
                    }
                }
            }

            else -> {
            }
        }
        // Runs synchronously, so currState names the state just dispatched even while its posted
        // work is still waiting in the queue.
        currState = nextState
    }

    // private 지만 유니티에서 호출하기 위해 public 처리
    fun writeVersionConfigAndListDataForFirstWithoutNetwork(
        versionText: String,
        listDataText: String,
    ) {
        // Seeds the cache only when version.json or its list file is missing or empty, so real
        // downloaded data is never overwritten. The list is written to the localpath named inside
        // versionText.
        if (!hasLatestDownloadedVersionConfigAndListData()) {
            FileHelper2.writeTextToFile(FileHelper2.getPrivateLocalFile2(versionConfigLocalFileName), versionText)
            FileHelper2.writeTextToFile(
                FileHelper2.getPrivateLocalFile2(getVersionInfoFromJSon(versionText).listDataLocalPath),
                listDataText
            )
        }
    }

    // private 지만 유니티에서 호출하기 위해 public 처리
    fun hasLatestDownloadedVersionConfigAndListData(): Boolean {
        // True only when the cached version.json and the list file it points to both contain text.
        val jsonString: String =
            FileHelper2.readTextFromFile(FileHelper2.getPrivateLocalFile2(versionConfigLocalFileName)) ?: ""
        if (jsonString.isNotEmpty()) {
            val listText: String? = FileHelper2.readTextFromFile(
                FileHelper2.getPrivateLocalFile2(getVersionInfoFromJSon(jsonString).listDataLocalPath)
            )
            if ((listText ?: "").isNotEmpty()) {
                return true
            }
        }
        return false
    }

    /**
     * Fills the configs from disk without network. It leaves a non-empty list in memory alone, and
     * a missing file yields an empty ListConfig instead of null.
     */
    fun loadLatestVerConfigsAndListConfigForSafe() {
        if (latestVerConfig == null) {
            val jsonString: String =
                FileHelper2.readTextFromFile(FileHelper2.getPrivateLocalFile2(versionConfigLocalFileName)) ?: ""
            if (jsonString.isNotEmpty()) {
                latestVerConfig = getVersionInfoFromJSon(jsonString)
            }
        }

        // When no version config could be loaded, latestListConfig is left untouched.
        if (latestVerConfig != null) {
            val current = latestListConfig
            if (current != null && current.data.isNotEmpty()) {
                return
            }
            // The new config is installed before the file is read, so getListConfig sees it even
            // if parsing fails.
            val listConfig = ListConfig()
            latestListConfig = listConfig
            val listText: String = FileHelper2.readTextFromFile(
                FileHelper2.getPrivateLocalFile2(latestVerConfig?.listDataLocalPath ?: "")
            ) ?: ""
            if (listText.isNotEmpty()) {
                try {
                    listConfig.data = JSONObject(listText).optString(ListConfig.FieldData, "")
                } catch (e: JSONException) {
                    Logger.d(TAG, e.toString())
                }
            }
        }
    }

    /**
     * The first call stores the current time and later calls read it back. The stored value sets
     * the start of the kids-mode hold in Event.isAvailable.
     */
    private fun initFirstLaunchedTimeMillis() {
        val sp: SharedPreferences = getSharedPreferences() ?: return

        if (!sp.contains(prefKeyFirstLaunchedTimeMillis)) {
            firstLaunchedTimeMillis = System.currentTimeMillis()
            // The flag backdates the first launch by 86400000 ms. That is more than the 21600000
            // ms kids-mode window, so the hold is already over.
            if (sp.contains("flag_skipped_first_check_event")) {
                firstLaunchedTimeMillis -= 86400000L
            }
            val editor = sp.edit()
            editor.putLong(prefKeyFirstLaunchedTimeMillis, firstLaunchedTimeMillis)
            editor.apply()
        } else {
            // The fallback to now only applies if the key vanishes between contains and getLong.
            firstLaunchedTimeMillis =
                sp.getLong(prefKeyFirstLaunchedTimeMillis, System.currentTimeMillis())
        }
    }

    /**
     * Only the progress bar style is updated; SpinType dialogs and a missing dialog are ignored.
     * For example, (2, 5) shows "updating" with 2 of 5.
     */
    private fun changeProgressBarStatus(downloadFileIndex: Int, downloadTotalCount: Int) {
        if (splashWindowType == SplashWindowType.ProgressBarType) {
            val dialog = updateDialog
            if (dialog != null) {
                val app = application
                if (app != null) {
                    dialog.setMessage(app.getString(R.string.sspatcher_patcher_updating_now))
                }
                dialog.progress = downloadFileIndex
                dialog.max = downloadTotalCount
            }
        }
    }

    /**
     * Wi-Fi maps to Wifi, and mobile with a known subtype maps to ThreeG. Everything else,
     * including no active network, gives None, and this method never returns Airplane.
     */
    private fun getNetworkMode(context: Context): NetworkMode {
        val cm: ConnectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val an: NetworkInfo = cm.activeNetworkInfo ?: return NetworkMode.None
        when (an.type) {
            ConnectivityManager.TYPE_WIFI -> return NetworkMode.Wifi
            ConnectivityManager.TYPE_MOBILE -> {
                val subType: Int = an.subtype
                return if (subType != TelephonyManager.NETWORK_TYPE_UNKNOWN) NetworkMode.ThreeG else NetworkMode.None
            }

            else -> return NetworkMode.None
        }
    }

    /**
     * Does nothing for an empty url. Any failure, such as no app able to handle the url, is logged
     * instead of thrown.
     */
    private fun openUrlSafe(url: String) {
        if (url.isNotEmpty()) {
            try {
                val app = application
                if (app != null) {
                    val i: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // The activity is started from the application context rather than an
                    // activity, which Android allows only with FLAG_ACTIVITY_NEW_TASK.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    app.startActivity(i)
                }
            } catch (e: Throwable) {
                Log.e(TAG, "", e)
            }
        }
    }

    /**
     * Filled by getVersionInfoFromJSon. The defaults mean no list data, no update prompt and no
     * events.
     */
    class VersionConfig {
        @JvmField
        var listDataUrl: String = ""
        @JvmField
        var listDataHash: String = ""
        @JvmField
        var listDataLocalPath: String = ""

        /**
         * -1.0 is the value for a missing version, so it never compares as newer than the app.
         */
        @JvmField
        var appInfoVer: Double = -1.0
        @JvmField
        var appInfoForceUpdate: Boolean = false
        @JvmField
        var appInfoNotice: String = ""
        /**
         * Null until parsing finishes, and also null when any event failed to parse.
         */
        @JvmField
        var eventList: ArrayList<Event>? = null

        companion object {
            const val FieldVersion: String = "version"
            const val FieldAppInfo: String = "app_info"
            const val FieldNotice: String = "notice"
            const val FieldEvent: String = "event"
            const val FieldListData: String = "listdata"
            const val FieldUrl: String = "url"
            const val FieldChecksum: String = "checksum"
            const val FieldLocalPath: String = "localpath"
            const val FieldForceUpdate: String = "force_update"
        }
    }

    /**
     * Fills listToUpdate with files to fetch or delete, comparing the new list JSON with the
     * previous one. The dispatcher ignores the return value.
     */
    interface OnCheckToBeUpdatedFileListener {
        fun onCheck(
            jsonData: String,
            prevJsonData: String,
            listToUpdate: DownloadList,
        ): Boolean
    }

    /**
     * Same contract as the plain listener. Its caller must call
     * resumeOnCheckToBeUpdatedFileByGLThread afterwards to continue the patch.
     */
    interface OnCheckToBeUpdatedFileByGLThreadListener {
        fun onCheck(
            jsonData: String,
            prevJsonData: String,
            listToUpdate: DownloadList,
        ): Boolean
    }

    /**
     * Receives only the new and previous list JSON texts and has no DownloadList to fill.
     */
    interface OnCheckToBeUpdatedFileUnityListener {
        fun onCheck(jsonData: String, prevJsonData: String): Boolean
    }

    /**
     * Called at the start of checkEvents. Setting the out fields of the params lets it replace the
     * built-in event handling.
     */
    interface OnCustomCheckEventListener {
        fun onCustomCheckEvent(inoutParams: CustomCheckEventParams?)
    }

    /**
     * Receives true after an OK click, which is followed by opening the event url, and false after
     * close, cancel or back.
     */
    interface OnEventPopupClosedListener {
        fun onClosed(willBeLaunchOtherApp: Boolean)
    }

    interface OnPatchCompleteListener {
        fun onComplete()
    }

    interface OnFirstTimeAppInstallListener {
        fun onFirstTime()
    }

    /**
     * Receives the count of finished files and the total. A failed or discarded download also
     * counts as finished.
     */
    interface OnDownloadStatusListener {
        fun onDownloadStatus(downloadFileIndex: Int, downloadTotalCount: Int)
    }

    /**
     * The normal order of the flow. StateNone is only the starting value of currState.
     */
    enum class PatchState {
        StateNone, StateBegin, StateCheckAirplainMode, StateCheckNetwork, StateDownloadVersion, StateDownloadList, StateDiffList, StateCheckFileAndDownload, StateEnd
    }

    enum class SplashWindowType {
        ProgressBarType, SpinType
    }

    /**
     * Download and removal plan for one patch run. downloadCnt counts finished elements and
     * reaches list.size when the pass is over.
     */
    inner class DownloadList {
        var downloadCnt: Int = 0
        var list: ArrayList<DownloadElement> = ArrayList<DownloadElement>()
        var listDelete: ArrayList<String> = ArrayList<String>()
        /**
         * Keys already added, formed as url followed by the local path, so the same pair is never
         * queued twice.
         */
        var downloadUrlLocalpathSet: HashSet<String> = HashSet<String>()

        /**
         * Queues one file. An empty localPath falls back to the url, and a repeated url and path
         * pair is ignored.
         */
        fun addDownloadElement(
            url: String,
            hash: String,
            localPath: String,
            deleteLocalFileIfInvalid: Boolean,
        ) {
            var local: String = localPath
            // Example: url "img/a.png" with an empty localPath stores "img/a.png" as the path and
            // uses "img/a.pngimg/a.png" as the key.
            if (localPath.isEmpty()) local = url // localPath 를 지정하지 않으면 url을 이용함.
            val key: String = url + local
            if (downloadUrlLocalpathSet.contains(key)) {
                return
            }

            downloadUrlLocalpathSet.add(key)

            val el: DownloadElement = DownloadElement()
            el.url = url
            el.hash = hash
            el.localPath = local
            el.deleteLocalFileIfInvalid = deleteLocalFileIfInvalid

            list.add(el)
        }

        /**
         * Paths queued here are deleted at the start of StateCheckFileAndDownload, before any
         * download, with no duplicate check.
         */
        fun addRemoveElement(localPath: String) {
            listDelete.add(localPath)
        }
    }

    /**
     * One planned file: where to fetch it, the MD5 it must match, and where to save it.
     */
    inner class DownloadElement {
        var url: String = ""
        var hash: String = ""
        var localPath: String = ""
        /**
         * When true, a local file with the wrong hash is deleted before it is downloaded again.
         */
        var deleteLocalFileIfInvalid: Boolean = true
    }

    /**
     * Holds the "data" member of a list JSON as text, read through optString, and "" when it is
     * missing.
     */
    class ListConfig {
        @JvmField
        var data: String = ""

        companion object {
            const val FieldData: String = "data"
        }
    }

    /**
     * listData에서 다국어를 처리.
     * '.언어코드' 접미사가 붙은 항목을 찾아 있으면 그걸 리턴하고,
     * 없으면 그냥 원래 명칭으로 된 걸 리턴.
     */
    inner class LocalizedJSONObject(
        private val jsonObject: JSONObject,
        private val languageCode: String,
    ) {
        /**
         * Example: with languageCode "ko", get("title") returns "title.ko" if that key exists and
         * "title" otherwise. A missing key throws JSONException.
         */
        operator fun get(name: String): Any {
            val localizedName: String = String.format("%s.%s", name, languageCode)
            val value: Any = if (jsonObject.has(localizedName)) jsonObject[localizedName] else jsonObject[name]
            return value
        }

        fun getBoolean(name: String): Boolean {
            val localizedName: String = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(localizedName)) jsonObject.getBoolean(localizedName) else jsonObject.getBoolean(name)
        }

        fun getDouble(name: String): Double {
            val localizedName: String = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(localizedName)) jsonObject.getDouble(localizedName) else jsonObject.getDouble(name)
        }

        fun getInt(name: String): Int {
            val localizedName: String = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(localizedName)) jsonObject.getInt(localizedName) else jsonObject.getInt(name)
        }

        fun getJSONArray(name: String): JSONArray {
            val localizedName: String = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(localizedName)) {
                jsonObject.getJSONArray(localizedName)
            } else {
                jsonObject.getJSONArray(name)
            }
        }

        /**
         * The child object is wrapped as well, so lookups inside nested objects also prefer
         * localized keys.
         */
        fun getJSONObject(name: String): LocalizedJSONObject {
            val localizedName: String = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(localizedName)) {
                LocalizedJSONObject(jsonObject.getJSONObject(localizedName), languageCode)
            } else {
                LocalizedJSONObject(jsonObject.getJSONObject(name), languageCode)
            }
        }

        fun getLong(name: String): Long {
            val localizedName: String = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(localizedName)) jsonObject.getLong(localizedName) else jsonObject.getLong(name)
        }

        fun getString(name: String): String {
            val localizedName: String = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(localizedName)) {
                jsonObject.getString(localizedName)
            } else {
                jsonObject.getString(name)
            }
        }

        /**
         * A missing key yields a plain Any() placeholder rather than null.
         */
        fun opt(name: String): Any {
            val localizedName: String = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(localizedName)) {
                jsonObject.opt(localizedName) ?: Any()
            } else {
                jsonObject.opt(name) ?: Any()
            }
        }

        fun optBoolean(name: String, fallback: Boolean): Boolean {
            val localizedName: String = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(localizedName)) {
                jsonObject.optBoolean(localizedName, fallback)
            } else {
                jsonObject.optBoolean(name, fallback)
            }
        }

        fun optDouble(name: String, fallback: Double): Double {
            val localizedName: String = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(localizedName)) {
                jsonObject.optDouble(localizedName, fallback)
            } else {
                jsonObject.optDouble(name, fallback)
            }
        }

        fun optInt(name: String, fallback: Int): Int {
            val localizedName: String = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(localizedName)) {
                jsonObject.optInt(localizedName, fallback)
            } else {
                jsonObject.optInt(name, fallback)
            }
        }

        /**
         * Never returns null. A missing or non-array value yields an empty array, so the length
         * checks in parsing count it as "no restriction".
         */
        fun optJSONArray(name: String): JSONArray {
            val localizedName: String = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(localizedName)) {
                jsonObject.optJSONArray(localizedName) ?: JSONArray()
            } else {
                jsonObject.optJSONArray(name) ?: JSONArray()
            }
        }

        /**
         * Never returns null. A missing or non-object value yields an empty wrapper, so callers
         * can chain optX reads with their fallbacks.
         */
        fun optJSONObject(name: String): LocalizedJSONObject {
            val localizedName: String = String.format("%s.%s", name, languageCode)
            if (jsonObject.has(localizedName)) {
                return LocalizedJSONObject(jsonObject.optJSONObject(localizedName) ?: JSONObject(), languageCode)
            }
            return if (jsonObject.has(name)) {
                LocalizedJSONObject(jsonObject.optJSONObject(name) ?: JSONObject(), languageCode)
            } else {
                LocalizedJSONObject(JSONObject(), languageCode)
            }
        }

        fun optLong(name: String, fallback: Long): Long {
            val localizedName: String = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(localizedName)) {
                jsonObject.optLong(localizedName, fallback)
            } else {
                jsonObject.optLong(name, fallback)
            }
        }

        fun optString(name: String, fallback: String): String {
            val localizedName: String = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(localizedName)) {
                jsonObject.optString(localizedName, fallback)
            } else {
                jsonObject.optString(name, fallback)
            }
        }
    }

    /**
     * Passed to OnCustomCheckEventListener. The in fields describe the caller's context, and the
     * listener sets the out fields.
     */
    class CustomCheckEventParams {
        var inActivity: Activity? = null
        /**
         * The container passed to checkEvents, which may be null even when the overlay would fall
         * back to the activity's decor view.
         */
        var inRootLayout: ViewGroup? = null

        // true 로 설정하면 SSPatcher 이벤트 처리를 건너뜀
        var outSkipSSPatcherEvent: Boolean = false

        // 건너뛸 때 checkEvents 가 돌려줄 값
        var outCheckEventReturnValueIfSkipped: Boolean = true
    }

    /**
     * How the history value is read: Times as the remaining count, Period as the next allowed
     * time, UntilOk as 0 until OK is pressed.
     */
    enum class EventExposeType {
        Times, Period, UntilOk
    }

    enum class EventDialogType {
        Alert, Image
    }

    /**
     * One promotional event from the version JSON. It decides on its own whether it may be shown,
     * and writes its exposure history to the 'event' table through inst().
     */
    open class Event {
        @JvmField
        var eventId: String = ""
        @JvmField
        var startDate: String = ""
        @JvmField
        var endDate: String = ""
        @JvmField
        var url: String = ""
        @JvmField
        var exposeValue: Int = 0
        @JvmField
        var urlInApp: Boolean = false

        @JvmField
        var exposeType: EventExposeType = EventExposeType.Times
        /**
         * Replaced with a fresh EventDialog during parsing. A copy shares the same instance.
         */
        @JvmField
        var dialog: EventDialog = EventDialog()

        @JvmField
        var conditionCheckScheme: String = ""   // 설치 여부를 확인할 url scheme
        @JvmField
        var conditionCheckSchemeInstalled: String = "" // installed / not / both
        @JvmField
        var conditionPaid: String = ""          // 유료버전 여부에 따른 조건 : paid, both, 그 외(무료)
        @JvmField
        var conditionRunInstalledApp: Boolean = true // 설치된 앱이 있으면 url 대신 scheme 으로 실행

        /**
         * Only this code creates events, by parsing or by copying into a LinkedEvent.
         */
        internal constructor()

        // 복사 생성자
        internal constructor(event: Event) {
            // All fields are copied. dialog is copied as a reference, so a LinkedEvent shares its
            // popup data with the original.
            this.eventId = event.eventId
            this.startDate = event.startDate
            this.endDate = event.endDate
            this.url = event.url
            this.exposeType = event.exposeType
            this.exposeValue = event.exposeValue
            this.urlInApp = event.urlInApp
            this.dialog = event.dialog
            this.conditionCheckScheme = event.conditionCheckScheme
            this.conditionCheckSchemeInstalled = event.conditionCheckSchemeInstalled
            this.conditionPaid = event.conditionPaid
            this.conditionRunInstalledApp = event.conditionRunInstalledApp
        }

        /**
         * @param currentTimeInMillis
         * @param forceExpose 기간 안이면 출력 가능한 횟수 초과 등이 있었어도 그냥 보여주고 싶을 때 설정.
         * @return 지금 이 이벤트를 표시할 수 있는지
         */
        fun isAvailable(currentTimeInMillis: Long, forceExpose: Boolean): Boolean {
            // Checks are applied in order: installed-scheme condition, paid condition, date range,
            // then (unless forced) kids hold and exposure history.
            val appContext: Context = SharedAppContext.get()
            // The scheme condition applies only when a check scheme is configured, and counts an
            // app as installed when some activity resolves the scheme.
            if (conditionCheckScheme.isNotEmpty()) {
                try {
                    val queryIntent = Intent(Intent.ACTION_VIEW, Uri.parse(conditionCheckScheme))
                    val list: List<ResolveInfo> = appContext.packageManager.queryIntentActivities(queryIntent, 0)
                    val installed: Boolean = list.isNotEmpty()
                    Logger.d(TAG, "CheckUrlScheme : $conditionCheckScheme -> installed : $installed")
                    // "both" always passes, "installed" requires an installed app, and any other
                    // value requires that none is installed. Example: value "installed" with
                    // nothing installed gives true != false, so the event is rejected.
                    if (!"both".equals(conditionCheckSchemeInstalled, ignoreCase = true)
                        && "installed".equals(conditionCheckSchemeInstalled, ignoreCase = true) != installed
                    ) {
                        return false
                    }
                    // Rewrites url to the scheme, so OK opens the installed app. onClickOk later
                    // compares url with the scheme to log which way was taken.
                    if (installed && conditionRunInstalledApp) {
                        url = conditionCheckScheme
                    }
                } catch (e: Exception) {
                    Logger.e(TAG, "CheckUrlScheme Exception", e)
                }
            }

            // Empty or "both" passes for everyone, "paid" requires a paid user, and any other
            // value requires a non-paid user.
            if (conditionPaid.isNotEmpty() && !conditionPaid.equals("both", ignoreCase = true)
                && conditionPaid.equals("paid", ignoreCase = true) != SSAppProperty.isPaidUser(appContext)
            ) {
                return false
            }

            val now = Calendar.getInstance()
            // The local time is formatted as a 14-digit yyyyMMddHHmmss number, so plain Long
            // comparison orders dates correctly. startDate and endDate must use the same format.
            val nowString = String.format(
                Locale.US, "%04d%02d%02d%02d%02d%02d",
                now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND)
            )
            val nowDate = nowString.toLong()
            // Both ends are inclusive. Outside the range the event is never shown, even when
            // forced.
            if (nowDate >= startDate.toLong() && endDate.toLong() >= nowDate) {
                // A forced showing skips the kids hold, the one-hour gap and all exposure
                // counting.
                if (forceExpose) {
                    return true
                }

                // 키즈 모드에서는 첫 실행 후 6시간 동안 다른 앱으로 가는 이벤트를 보여주지 않음
                if (inst().isKidsForFamilyMode()) {
                    val elapsed = System.currentTimeMillis() - inst().firstLaunchedTimeMillis
                    if (url.isNotEmpty() && !isMyUrlScheme(url) && elapsed < 21600000) {
                        return false
                    }
                }

                // One row per event id: _data holds the expose-type value and _attime the
                // millisecond time of the last write.
                val query = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?", "event")
                val db: SQLiteDatabase = inst().getSSPatcherDB(true)
                val cr: Cursor = db.rawQuery(query, arrayOf(eventId))
                var data = ""
                var atTime: String
                if (cr.count != 0) {
                    cr.moveToFirst()
                    data = cr.getString(1)
                    atTime = cr.getString(2)
                } else {
                    atTime = ""
                }
                cr.close()
                db.close()

                // Unparsable data leaves dataValue at 0. If only _attime fails to parse,
                // lastShownTime stays 0 and the one-hour gap never blocks.
                var lastShownTime = 0L
                var dataValue: Long
                try {
                    dataValue = data.toLong()
                    lastShownTime = atTime.toLong()
                } catch (e: NumberFormatException) {
                    dataValue = 0L
                }

                // An event with no history row has never been shown, so it is available.
                if (data.isNotEmpty() && atTime.isNotEmpty()) {
                    // 마지막 노출 후 1시간 안에는 다시 보여주지 않음
                    if (lastShownTime + 3600000 >= currentTimeInMillis) {
                        return false
                    }
                    // Period waits until now passes the stored next time, Times needs a remaining
                    // count above 0, and UntilOk stays visible while the value is 0.
                    return when (exposeType) {
                        EventExposeType.Period -> nowDate > dataValue
                        EventExposeType.Times -> dataValue > 0L
                        EventExposeType.UntilOk -> dataValue == 0L
                    }
                }
                return true
            }
            return false
        }

        /**
         * The no-argument form used by checkEvents always writes history. LinkedEvent overrides it
         * to skip the write.
         */
        open fun onShow() {
            onShow(true)
        }

        /**
         * Computes the next history value for this expose type and stores it with the current
         * time. Passing false writes nothing.
         */
        fun onShow(updateData: Boolean) {
            if (!updateData) return
            var data: String? = null
            when (exposeType) {
                EventExposeType.Period -> {
                    val next = Calendar.getInstance()
                    // Period stores now plus exposeValue hours. For example, 24 allows the event
                    // again one day after it was shown.
                    next.add(Calendar.HOUR_OF_DAY, exposeValue)
                    data = String.format(
                        Locale.US, "%04d%02d%02d%02d%02d%02d",
                        next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1, next.get(Calendar.DAY_OF_MONTH),
                        next.get(Calendar.HOUR_OF_DAY), next.get(Calendar.MINUTE), next.get(Calendar.SECOND)
                    )
                }

                EventExposeType.Times -> {
                    val query = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?", "event")
                    val db: SQLiteDatabase = inst().getSSPatcherDB(true)
                    val cr: Cursor = db.rawQuery(query, arrayOf(eventId))
                    if (cr.count != 0) {
                        cr.moveToFirst()
                        data = cr.getString(1)
                    }
                    cr.close()
                    db.close()
                    // Times counts down. With exposeValue 3, the showings store 2, then 1, then 0,
                    // and at 0 isAvailable hides the event, so it appears three times.
                    data = if (data == null) (exposeValue - 1).toString() else (data.toLong() - 1L).toString()
                }

                // Stores 0, which keeps UntilOk events visible. onClickOk stores 1, which hides
                // them.
                EventExposeType.UntilOk -> data = "0"
            }
            updateDB(data)
        }

        /**
         * Only UntilOk changes history on OK. The write also refreshes _attime, which restarts the
         * one-hour gap.
         */
        fun onClickOk() {
            if (exposeType == EventExposeType.UntilOk) {
                updateDB("1")
            }

            SSWebLog.inst().addEventLog("patcher_event", "event_id", eventId, "button", "ok")
            // The url matches the scheme only when isAvailable rewrote it for an installed app, so
            // this logs whether OK opened an app or a url.
            if (url.equals(conditionCheckScheme, ignoreCase = true)) {
                SSWebLog.inst().addEventLog("patcher_event_ok", "event_id", eventId, "type", "scheme")
            } else {
                SSWebLog.inst().addEventLog("patcher_event_ok", "event_id", eventId, "type", "url")
            }
        }

        /**
         * Closing only logs and changes no history, so the event can come back after the one-hour
         * gap.
         */
        fun onClose() {
            SSWebLog.inst().addEventLog("patcher_event", "event_id", eventId, "button", "close")
        }

        /**
         * Inserts or updates the single row for this event, and always stamps _attime with the
         * current time. A null value is written as the text "null".
         */
        private fun updateDB(_data: String?) {
            val currentTimeMillis = System.currentTimeMillis()
            val query = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?", "event")
            val db: SQLiteDatabase = inst().getSSPatcherDB(false)
            val cr: Cursor = db.rawQuery(query, arrayOf(eventId))
            val exists = cr.count != 0
            cr.close()
            // The existence check and the write use the same writable connection, which is closed
            // once at the end.
            if (exists) {
                db.execSQL(
                    String.format(Locale.US, "UPDATE %s SET _data = ?, _attime = ? WHERE _event_id=?", "event"),
                    arrayOf<Any>(_data.toString(), currentTimeMillis.toString(), eventId)
                )
            } else {
                db.execSQL(
                    String.format(Locale.US, "INSERT INTO %s (_event_id, _data, _attime) VALUES (?, ?, ?)", "event"),
                    arrayOf<Any>(eventId, _data.toString(), currentTimeMillis.toString())
                )
            }
            db.close()
        }

        companion object {
            const val FieldEventId: String = "event_id"
            const val FieldStartDate: String = "start_date"
            const val FieldEndDate: String = "end_date"
            const val FieldUrl: String = "url"
            const val FieldUrlInApp: String = "url_in_app"
            const val FieldExpose: String = "expose"
            const val FieldExposeType: String = "type"
            const val FieldExposeTypeTimes: String = "times"
            const val FieldExposeTypePeriod: String = "period"
            const val FieldExposeTypeUntilOk: String = "until_ok"
            const val FieldExposeValue: String = "value"
            const val FieldDialog: String = "dialog"
            const val FieldDialogType: String = "type"
            const val FieldDialogTypeAlert: String = "alert"
            const val FieldDialogTypeImage: String = "image"
            const val FieldDialogOkBtn: String = "ok_btn"
            const val FieldDialogCloseBtn: String = "close_btn"
            const val FieldDialogOkRect: String = "ok_rect"
            const val FieldDialogCloseRect: String = "close_rect"
            const val FieldTimeZone: String = "timezone"
            const val FieldLanguage: String = "language"
            const val FieldTitle: String = "title"
            const val FieldMessage: String = "message"
            const val FieldokBtn: String = "ok_btn"
            const val FieldCloseBtn: String = "close_btn"
            const val FieldCondition: String = "condition"
            const val FieldCondition_CheckScheme: String = "check_scheme"
            const val FieldCondition_CheckSchemeInstalled: String = "installed"
            const val FieldCondition_RunInstalledApp: String = "run_installed_app"
            const val FieldCondition_Paid: String = "paid"
            const val FieldCondition_AllowedCountry: String = "allowed_country"
            const val FieldCondition_RestrictedCountry: String = "restricted_country"

            // url 이 이 앱 자신의 activity 로 열리는지
            private fun isMyUrlScheme(url: String?): Boolean {
                // Restricting the query to the app's own package, and then checking the resolved
                // package, means only the app's own activities count. Any failure returns false.
                try {
                    val appContext: Context = SharedAppContext.get()
                    val packageName = appContext.packageName
                    val queryIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    queryIntent.setPackage(packageName)
                    val list: List<ResolveInfo> = appContext.packageManager.queryIntentActivities(queryIntent, 0)
                    for (info in list) {
                        if (packageName == info.activityInfo.packageName) {
                            return true
                        }
                    }
                } catch (e: Exception) {
                    Logger.e(TAG, "", e)
                }
                return false
            }
        }
    }

    // 다른 앱에서 지정한 prefix 로 연결된 이벤트. 노출해도 기록을 남기지 않음.
    private class LinkedEvent internal constructor(event: Event) : Event(event) {
        /**
         * Showing a linked event writes no history. It also never counts down, so a linked popup
         * does not use up the original event's showings.
         */
        override fun onShow() {
            onShow(false)
        }

        companion object {
            /**
             * Clears the prefix and sets the expiry to "0", so the link is used once and
             * getLinkedPopupEvent returns null afterwards.
             */
            fun unset() {
                val application = inst().application
                if (application != null) {
                    val baseContext: Context = application.baseContext
                    SSAppProperty.setAppProperty(baseContext, APP_PROPERTY_LINKED_POPUP_EVENT_ID_PREFIX, "")
                    SSAppProperty.setAppProperty(baseContext, APP_PROPERTY_LINKED_POPUP_EVENT_EXPIRED_TIME, "0")
                }
            }
        }
    }

    /**
     * Popup content. Alert events use the text fields and image events use the image fields,
     * chosen by type during parsing.
     */
    class EventDialog {
        @JvmField
        var type: EventDialogType = EventDialogType.Image

        // alert type only
        @JvmField
        var title: String = ""
        @JvmField
        var message: String = ""
        @JvmField
        var okBtn: String = ""
        @JvmField
        var closeBtn: String = ""

        // image type only
        @JvmField
        var imageLocalPath: String = ""
        @JvmField
        var imageUrl: String = ""
        @JvmField
        var imageChecksum: String = ""
        /**
         * Click areas built from [x, y, w, h] arrays. They stay null only for alert events.
         */
        @JvmField
        var imageOk: Rect? = null
        @JvmField
        var imageClose: Rect? = null
    }

    /**
     * Result of getNetworkMode.
     */
    enum class NetworkMode {
        None, // 아예 연결 안됨
        Airplane, // 비행기 모드
        Wifi,
        ThreeG // 3g, 4g, LTE
    }

    companion object {
        const val TAG: String = "sspatcher"

        const val APP_PROPERTY_LINKED_POPUP_EVENT_ID_PREFIX: String =
            "sspatcher_linked_popup_event_id_prefix"

        const val APP_PROPERTY_LINKED_POPUP_EVENT_EXPIRED_TIME: String =
            "sspatcher_linked_popup_expired_time"

        private const val prefKeyFirstLaunchedTimeMillis: String = "info_first_launched_time_millis"
        private const val prefKeyLatestListDataFile: String = "info_latest_list_data_file"

        /**
         * Created on first use by inst() and kept for the life of the process. Event code reaches
         * patcher state only through it.
         */
        private lateinit var instance: SSPatcher

        /**
         * Creates the instance on the first call and returns the same one after that.
         */
        @JvmStatic
        fun inst(): SSPatcher {
            if (!::instance.isInitialized) {
                instance = SSPatcher()
            }
            return instance
        }

        /**
         * 마켓 url 에 이벤트 유입경로(referrer)를 붙여 리턴함.
         * 이미 referrer 가 있거나 마켓 url 이 아니면 그대로 리턴함.
         */
        fun urlWithUTMFromEvent(c: Context, url: String, event: Event): String {
            var result: String = url
            if (!url.contains("referrer=") && url.startsWith("market://details?id=")) {
                val utm = SSMarket.UTMParams()
                utm.utmSource = SSMarket.UTMParams.getUtmSourceFromPackageName(c)
                utm.utmMedium = "evtpopup"
                utm.utmCampaign = event.eventId
                result = url + "&referrer=" + Uri.encode(SSMarket.UTMParams.getAsReferrerValue(c, utm))
            }
            return result
        }
    }
}
