/*
 * Collects a popup's settings through chained setters; awaitResult then shows an AlertDialog on
 * the main thread and suspends until the dialog is dismissed. The button callbacks decide the
 * answer, and the dismiss listener delivers it.
 */
package popup

import android.app.Activity
import android.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/** A text popup with up to two buttons; awaitResult is true for the positive one. */
class PopupBuilder(private val activity: Activity) {
    private var theme = 0
    private var content = ""
    private var positive: String? = null
    private var negative: String? = null
    private var cancelable = true

    /**
     * Each setter returns this builder for chaining; a theme of 0 keeps the activity's default
     * dialog theme.
     */
    fun theme(style: Int) = apply { theme = style }
    fun content(text: String) = apply { content = text }
    fun positive(text: String) = apply { positive = text }
    fun negative(text: String) = apply { negative = text }
    fun cancelable(value: Boolean) = apply { cancelable = value }

    suspend fun awaitResult(): Boolean = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            var answer = false
            val builder = AlertDialog.Builder(activity, theme).setMessage(content).setCancelable(cancelable)
            // Pressing positive sets answer before the dialog dismisses itself, so the dismiss
            // listener resumes with true; the negative button or a cancel leaves false.
            positive?.let { builder.setPositiveButton(it) { _, _ -> answer = true } }
            negative?.let { builder.setNegativeButton(it, null) }
            val dialog = builder.create()
            // The isActive check stops a dismiss caused by cancellation from resuming a
            // continuation that is already cancelled.
            dialog.setOnDismissListener { if (cont.isActive) cont.resume(answer) }
            cont.invokeOnCancellation { dialog.dismiss() }
            // With no buttons and cancelable false, only cancelling the coroutine ends the wait.
            dialog.show()
        }
    }
}
