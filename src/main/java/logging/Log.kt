/*
 * Wraps android.util.Log.d under the "Membership" tag; because d is inline, the message lambda is
 * inlined at each call site.
 */
package logging

/** Debug log whose message is only built when debug logging is on. */
object Log {
    inline fun d(message: () -> String) {
        // isLoggable is false for DEBUG unless the tag's level was lowered on the device, so
        // normally the message is neither built nor written.
        if (android.util.Log.isLoggable("Membership", android.util.Log.DEBUG)) android.util.Log.d("Membership", message())
    }
}
