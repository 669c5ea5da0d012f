/*
 * Writes the message to logcat under the "Membership" tag and shows it as a short Toast; Toast
 * needs a thread with a Looper, normally the main one.
 */
package util

import android.content.Context
import android.util.Log
import android.widget.Toast

/** Shows a debug message (debug builds only call it). */
fun debug(context: Context, message: String) {
    Log.d("Membership", message)
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
