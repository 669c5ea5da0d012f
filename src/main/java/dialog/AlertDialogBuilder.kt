/*
 * Chained setters collect resource ids. showAndAwait then builds and shows the dialog and suspends
 * the calling coroutine until the dialog is dismissed, whatever closed it.
 */
package dialog

import android.app.Activity
import android.app.AlertDialog
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** An alert whose answer is awaited: true for the positive button, false for anything else. */
class AlertDialogBuilder(private val activity: Activity) {
    /**
     * Resource ids; 0 means unset, and that part is left out of the dialog.
     */
    private var message = 0
    private var positive = 0
    private var negative = 0
    private var cancelable = true

    fun setMessage(resId: Int) = apply { message = resId }
    fun setPositiveButton(resId: Int) = apply { positive = resId }
    fun setNegativeButton(resId: Int) = apply { negative = resId }
    fun setCancelable(value: Boolean) = apply { cancelable = value }

    suspend fun showAndAwait(): Boolean = suspendCancellableCoroutine { cont ->
        var answer = false
        val builder = AlertDialog.Builder(activity).setCancelable(cancelable)
        if (message != 0) builder.setMessage(message)
        if (positive != 0) builder.setPositiveButton(positive) { _, _ -> answer = true }
        if (negative != 0) builder.setNegativeButton(negative, null)
        val dialog = builder.create()
        // A positive click sets answer before the dialog dismisses itself. The isActive check
        // stops a resume after cancellation, when the dismiss comes from invokeOnCancellation.
        dialog.setOnDismissListener { if (cont.isActive) cont.resume(answer) }
        cont.invokeOnCancellation { dialog.dismiss() }
        dialog.show()
    }
}
