/*
 * Connects a store activity to its ProductViewModel. ActivityResultHandler routes the sign-in
 * result back into the view model. ViewModelEventBinder observes each one-time event stream and
 * turns it into a toast, a popup, a login launch or finishing the activity. Each event is read
 * with take, so an event already handled is not replayed when a new observer attaches. Each
 * observe method registers a new observer tied to the activity, so each should be called once per
 * activity.
 */
package delegate

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import base.HiddenFragmentHost
import kr.co.sysavan.bodlebookiap.R
import kr.co.sysavan.pinkfongid.PinkfongIDError
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity as InteractiveProductActivity
import net.openid.appauth.AuthorizationException
import viewmodel.ProductViewModel
import viewmodel.ProductViewModel.Navigation

/** Hands the store's activity results to the view model. */
class ActivityResultHandler(private val viewModel: ProductViewModel) {
    fun handle(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns false for any other request code so the caller can handle that result itself.
        if (requestCode != ProductViewModel.REQUEST_SIGN_IN) return false
        if (resultCode == Activity.RESULT_OK) {
            viewModel.onSignedIn()
        } else {
            // A cancelled or failed flow ends up here; when there is no data intent, the view
            // model receives null.
            viewModel.onSignInFailed(data?.let { AuthorizationException.fromIntent(it) })
        }
        return true
    }
}

/**
 * The activity's result plumbing. Nothing needs keeping across recreation: the sign-in result
 * comes back through onActivityResult to the recreated activity.
 */
class ActivityResultDelegate(private val handler: ActivityResultHandler) {
    fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // The Boolean from handle is ignored, so results for other request codes are simply
        // dropped here.
        handler.handle(requestCode, resultCode, data)
    }

    fun onSaveInstanceState(outState: Bundle) {}
}

class ActivityViewModelHolder(val activity: AppCompatActivity, val viewModel: ProductViewModel)

/** Turns the view model's one-time events into what the screen does. */
class ViewModelEventBinder(private val holder: ActivityViewModelHolder) {
    private val activity get() = holder.activity
    private val viewModel get() = holder.viewModel

    private fun toast(text: CharSequence) = Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()

    /**
     * Messages carry string resource ids, which are resolved against the activity.
     */
    fun observeMessages() = viewModel.messages().observe(activity) { it.take()?.let { id -> toast(activity.getString(id)) } }

    fun observeErrors() = viewModel.errors().observe(activity) {
        // A PinkfongIDError shows its displayString; any other exception shows its message.
        it.take()?.let { error ->
            toast(activity.getString(R.string.membership_error, (error as? PinkfongIDError)?.displayString ?: error.message))
        }
    }

    /**
     * Launching sign-in needs an activity, so the view model's login is handed the observing
     * activity.
     */
    fun observeSignIn() = viewModel.signInRequests().observe(activity) { it.take()?.let { viewModel.login(activity) } }

    fun observePurchase() = viewModel.purchaseDone().observe(activity) {
        it.take()?.let { toast(activity.getString(R.string.membership_purchase_done)) }
    }

    fun observeRestore() = viewModel.restoreDone().observe(activity) {
        it.take()?.let { count -> toast(activity.getString(R.string.membership_restore_done, count)) }
    }

    fun observeNavigation() = viewModel.navigation().observe(activity) {
        // Popups exist only on the interactive screen; on any other activity these three targets
        // do nothing.
        val interactive = activity as? InteractiveProductActivity
        when (val target = it.take()) {
            is Navigation.IntroducePopup -> interactive?.showPopup(autoShow = true)
            is Navigation.NoProductsPopup -> interactive?.showDefaultPopup()
            is Navigation.Details -> interactive?.showDetails(target.images)
            is Navigation.Hidden -> (activity as? HiddenFragmentHost)?.showHiddenFragment()
            null -> Unit
        }
    }

    fun observeFinish() = viewModel.finishRequests().observe(activity) { it.take()?.let { activity.finish() } }
}
