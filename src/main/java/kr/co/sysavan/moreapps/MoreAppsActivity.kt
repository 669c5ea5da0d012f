/*
 * Shows a MoreAppsView as the whole screen and finishes when the view's close handler fires,
 * passing the chosen action back to the caller.
 */
package kr.co.sysavan.moreapps

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import moreappsmodel.MoreAppsAction

class MoreAppsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val moreAppsView = MoreAppsView(this)
        setContentView(moreAppsView)

        moreAppsView.setOnCloseMoreAppsHandler{ view, action ->  finishWithAction(this, view, action) }
    }

    private fun finishWithAction(activity: MoreAppsActivity, view: MoreAppsView, action: MoreAppsAction?) {
        // A non-null action returns RESULT_OK with its nextAction as an extra. A null action
        // returns RESULT_CANCELED with no data.
        if (action != null) {
            val intent = Intent()
            intent.putExtra("nextAction", action.nextAction)
            activity.setResult(RESULT_OK, intent)
        } else {
            activity.setResult(RESULT_CANCELED)
        }
        activity.finish()
    }
}
