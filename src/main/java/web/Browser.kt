/*
 * Starts ACTION_VIEW from the application context, which has no activity task of its own and so
 * needs FLAG_ACTIVITY_NEW_TASK.
 */
package web

import android.content.Intent
import android.net.Uri
import kr.co.sysavan.sspatcher.SharedAppContext

/** Opens the URL in the device's browser. */
fun openInBrowser(uri: Uri) {
    SharedAppContext.get().startActivity(
        Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}
