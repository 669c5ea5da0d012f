/*
 * Describes one permission request and reads its outcome directly from the system. result checks
 * each required permission every time it is read, and PermissionCallback lets an app answer a
 * request with its own suspending flow.
 */
package kr.co.sysavan.sspermission

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * One request of the newer flow: the permissions that must be granted, the optional ones asked
 * for once afterwards, and how the flow may behave.
 */
data class PermissionRequest(
    val activity: Activity,
    val permissions: List<String>,
    val mutablePermissions: MutableList<String> = mutableListOf(),
    val useHelperActivity: Boolean = true,
    val canShowSettingsAlert: Boolean = true,
    val showSettingsAlert: Boolean = false,
) {
    /** The outcome as the current grants stand; only the required permissions count. */
    val result: PermissionResult
        get() = PermissionResult(permissions.filter {
            // Recomputed on every read, so it reflects grants made after the request was built;
            // the optional mutablePermissions are never reported as denied.
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        })
}

data class PermissionResult(val deniedPermissions: List<String>) {
    /**
     * An empty list of required permissions therefore always gives allGranted true.
     */
    val allGranted: Boolean
        get() = deniedPermissions.isEmpty()
}

/** Lets an app run its own request flow in place of the manager's. */
fun interface PermissionCallback {
    suspend fun onRequest(request: PermissionRequest): PermissionResult
}
