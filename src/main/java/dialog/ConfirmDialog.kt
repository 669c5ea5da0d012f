/*
 * Builds and shows the alert in one call. OK runs onOk, and the cancel button runs onCancel if one
 * was given.
 */
package dialog

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.bodlebookiap.R

/** Asks before leaving the app for a web page. */
class ConfirmDialog(
    private val activity: Activity,
    private val onOk: () -> Unit,
    private val onCancel: (() -> Unit)?
) {
    /**
     * Back or an outside touch closes it without calling either callback.
     */
    fun show() {
        AlertDialog.Builder(activity)
            .setMessage(R.string.pid_open_web_confirm)
            .setPositiveButton(android.R.string.ok) { _, _ -> onOk() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel?.invoke() }
            .show()
    }
}
