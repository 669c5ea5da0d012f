/*
 * Runs runtime permission requests for the app. It reads the manifest's requested permissions, can
 * show an explanatory dialog, then keeps asking for ungranted permissions and can send the user to
 * system settings. requestPermissions picks either a helper activity or the caller's activity,
 * then requestPermissionsInternal loops on the main thread until nothing is left to ask, nothing
 * was denied, or the settings alert is declined. A preference flag, read by
 * shouldShowPermissionDialog and written by saveShowPermissionDialog, stops the explanatory dialog
 * from returning once every permission has been granted. Activity callbacks must pass results to
 * onRequestPermissionsResult so the current requester can complete.
 */
package kr.co.sysavan.sspermission

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.Initializer
import kr.co.sysavan.sspatcher.SharedAppContext
import common.AppSettings
import compat.getPackageInfoCompat
import dialog.AlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kr.co.sysavan.sscore.SSCore
import kr.co.sysavan.sspermission.PermissionRequester.ActivityPermissionRequester
import kr.co.sysavan.bodlebookiap.R

internal object SSPermissionManager {

    /**
     * The startup library runs SSCore's initializer before this one, and create hands back the
     * singleton.
     */
    class AndroidXStartUpInitializer : Initializer<SSPermissionManager> {
        override fun create(context: Context): SSPermissionManager {
            initialize()
            return SSPermissionManager
        }
        override fun dependencies(): List<Class<out Initializer<*>>> {
            return listOf(SSCore.AndroidXStartUpInitializer::class.java)
        }
    }

    /**
     * The preferences file and the key share one name; shouldShowPermissionDialog reads it with a
     * default of true, so the dialog keeps showing until false is stored here.
     */
    private fun saveShowPermissionDialog(showPermissionDialog: Boolean) {
        SharedAppContext.get().getSharedPreferences("SHOW_PERMISSION_DIALOG", Context.MODE_PRIVATE).run {
            edit {
                putBoolean("SHOW_PERMISSION_DIALOG", showPermissionDialog)
            }
        }
    }

    fun initialize() {

    }

    /**
     * The getter is renamed so it does not clash on the JVM with the explicit getPermissions
     * method below.
     */
    @get:JvmName("manifestPermissions")
    private val permissions by lazy {
        // This is computed once, on first access. If the manifest declares no permissions,
        // requestedPermissions is null and an empty array is used instead.
        SharedAppContext.get().packageManager.getPackageInfoCompat(SharedAppContext.get().packageName, PackageManager.GET_PERMISSIONS).requestedPermissions ?: arrayOf()
    }

    fun getPermissions(): Array<String> {
        return permissions
    }

    fun shouldShowPermissionDialog() =
        SharedAppContext.get()
            .getSharedPreferences("SHOW_PERMISSION_DIALOG", Context.MODE_PRIVATE)
            .getBoolean("SHOW_PERMISSION_DIALOG", true)

    /**
     * Returns the alert's answer. When the positive button is chosen, it also suspends until the
     * app has left for the settings screen and come back.
     */
    private suspend fun showMoveToSettingsAlert(activity: Activity) =
        withContext(Dispatchers.Main) {
            AlertDialogBuilder(activity)
                .setMessage(R.string.settings_alert_message)
                .setPositiveButton(R.string.settings_alert_positive)
                .setNegativeButton(
                    R.string.settings_alert_negative
                )
                .setCancelable(false)
                .showAndAwait()
                .also {
                    if (it) {
                        // Wait until the app comes back from the system settings screen
                        suspendCancellableCoroutine<Unit> { c ->
                            var paused = false
                            val lifecycle = ProcessLifecycleOwner.get().lifecycle
                            // Adding an observer to an already resumed lifecycle delivers onResume
                            // at once, so the paused flag makes only a resume after a real pause
                            // count.
                            val observer = object : DefaultLifecycleObserver {
                                override fun onPause(owner: LifecycleOwner) {
                                    paused = true
                                }
                                override fun onResume(owner: LifecycleOwner) {
                                    if (paused) {
                                        c.resume(Unit)
                                        lifecycle.removeObserver(this)
                                    }
                                }
                            }
                            lifecycle.addObserver(observer)
                            // Removing the observer on cancellation stops it outliving the
                            // coroutine.
                            c.invokeOnCancellation {
                                lifecycle.removeObserver(observer)
                            }
                            // Settings open only after the observer is registered, so the pause
                            // caused by leaving the app is not missed.
                            AppSettings.open(activity)
                        }
                    }
                }
        }

    /**
     * With the helper activity, the request is copied with that activity so rationale checks and
     * alerts run against it.
     */
    suspend fun requestPermissions(request: PermissionRequest): PermissionResult {
        return if (request.useHelperActivity) {
            PermissionHelperActivity.awaitStartActivityAndFinish(request.activity) {
                requestPermissionsInternal(request.copy(activity = it), ActivityPermissionRequester(it))
            }
        } else {
            requestPermissionsInternal(request, ActivityPermissionRequester(request.activity))
        }
    }

    suspend fun requestPermissionsInternal(request: PermissionRequest, requester: PermissionRequester): PermissionResult {
        return withContext(Dispatchers.Main) {
            // Below Android M, permissions are granted at install time, so nothing is asked and
            // the request's result is read directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                while (true) {
                    // The pending list is rebuilt on each pass because the user may have granted
                    // some permissions in settings meanwhile.
                    val permissions = request.permissions.filter {
                        !isPermissionGranted(it)
                    }
                    if (permissions.isEmpty()) {
                        break
                    }
                    val result = requester.request(permissions)
                    // The loop stops once the requester reports no denied entries.
                    if (result.filterValues { !it }.isEmpty()) {
                        break
                    }
                    // A denied permission without rationale can only be granted from the system settings
                    if (result.filterValues { !it }.keys.firstOrNull {
                            request.activity.shouldShowRequestPermissionRationale(it).not()
                        } != null
                    ) {
                        // The loop ends if the alert is not allowed or the user picks the negative
                        // button; otherwise it re-checks after the user returns from settings.
                        if (!request.canShowSettingsAlert || showMoveToSettingsAlert(request.activity).not()) {
                            break
                        }
                    }
                }
                // mutablePermissions are asked for once more, without the settings loop, and the
                // return value is ignored.
                requester.request(request.mutablePermissions.filter {
                    !isPermissionGranted(it)
                })
            }
            // The outcome is read from request.result, not from the requester's return values. The
            // showSettingsAlert flag, which is separate from canShowSettingsAlert, exits the app
            // when any permission stays denied.
            request.result.also {
                if (request.showSettingsAlert) {
                    if (!it.allGranted) {
                        SSCore.exit(request.activity)
                    }
                }
            }
        }
    }

    fun isPermissionGranted(permission: String) =
        ContextCompat.checkSelfPermission(SharedAppContext.get(), permission) == PackageManager.PERMISSION_GRANTED

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // If no requester is current, the callback's result is dropped.
        val requester = ActivityPermissionRequester.currentRequester().get()
        requester?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    suspend fun showPermissionDialogIfNeeded(
        request: PermissionRequest,
        forceShow: Boolean,
        block: suspend (PermissionRequest) -> Unit
    ): PermissionResult {
        return withContext(Dispatchers.Main) {
            // The dialog appears only while the stored flag is true and SSCore.isKorea holds.
            val showPermissionDialog =
                shouldShowPermissionDialog() && SSCore.isKorea
            if (showPermissionDialog) {
                // The dialog cannot be cancelled, so only its callback resumes the coroutine;
                // cancelling the coroutine dismisses the dialog.
                suspendCancellableCoroutine<Unit> { c ->
                    val dialog = PermissionDialog(request) {
                        c.resume(Unit)
                    }
                        .apply {
                            setCancelable(false)
                        }
                    dialog.show()
                    c.invokeOnCancellation {
                        dialog.dismiss()
                    }
                }
            }
            // The block gets a copy whose mutablePermissions is emptied when forceShow is set or
            // no dialog was shown. For example, with forceShow true and the dialog shown, the list
            // is still cleared.
            val copiedRequest = request.copy()
            if (forceShow || !showPermissionDialog) {
                copiedRequest.mutablePermissions.clear()
            }
            block(copiedRequest)
            // The flag becomes false only when the dialog was shown and everything was granted, so
            // a denial brings the dialog back next time.
            request.result.also {
                if (showPermissionDialog) {
                    if (it.allGranted) {
                        saveShowPermissionDialog(false)
                    }
                }
            }
        }
    }
}
