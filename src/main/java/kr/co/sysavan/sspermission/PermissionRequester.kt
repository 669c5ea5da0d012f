/*
 * Bridges the callback-based permission API to coroutines. request stores the coroutine's
 * continuation and calls ActivityCompat.requestPermissions; the activity's result callback must
 * then reach onRequestPermissionsResult, which resumes the coroutine with each permission's grant
 * state.
 */
package kr.co.sysavan.sspermission

import android.app.Activity
import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** Asks the system for runtime permissions and suspends until the answer comes back. */
abstract class PermissionRequester {
    abstract suspend fun request(permissions: List<String>): Map<String, Boolean>

    abstract fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)

    /** Requests through an activity; its onRequestPermissionsResult must be handed to [SSPermissionManager]. */
    class ActivityPermissionRequester(private val activity: Activity) : PermissionRequester() {
        private var pending: Continuation<Map<String, Boolean>>? = null

        override suspend fun request(permissions: List<String>): Map<String, Boolean> {
            // Nothing is requested for an empty list, so no result callback is waited for.
            if (permissions.isEmpty()) return emptyMap()
            // A weak reference lets currentRequester find this requester to forward results to,
            // without keeping the activity alive.
            current = WeakReference(this)
            return suspendCoroutine { cont ->
                pending = cont
                // The continuation is stored before the request is sent, so a result that arrives
                // at once still finds it.
                ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), REQUEST_CODE)
            }
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            // Results carrying another request code belong to other callers and are ignored.
            if (requestCode != REQUEST_CODE) return
            val cont = pending ?: return
            // pending is cleared before resuming, so a repeated result cannot resume the same
            // continuation twice, which would throw.
            pending = null
            // An entry is granted only when its result is PERMISSION_GRANTED (0), and a missing
            // result counts as denied; for example, names [a, b] with results [0] give a true and
            // b false.
            cont.resume(permissions.indices.associate { permissions[it] to (grantResults.getOrNull(it) == 0) })
        }

        companion object {
            const val REQUEST_CODE = 0x5350
            private var current = WeakReference<ActivityPermissionRequester>(null)

            fun currentRequester(): WeakReference<ActivityPermissionRequester> = current
        }
    }
}
