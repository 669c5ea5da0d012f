/*
 * Hosts the membership product screen: it builds a ProductViewModel with InteractiveProductConfig,
 * shows a progress bar while loading, and puts ProductFragment into R.id.container. onCreate sets
 * up the views, the observers, the event binder and then the activity-result delegate. The
 * delegate is lateinit, so onActivityResult and onSaveInstanceState depend on onCreate having
 * assigned it. Popups, the details dialog and the hidden fragment are shown on request through the
 * support fragment manager. An "exposed_mem" event is logged each time the view model reports
 * exposure as true.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import base.BaseActivity
import base.HiddenFragmentHost
import base.ViewModelFactory
import delegate.ActivityResultDelegate
import delegate.ActivityResultHandler
import delegate.ActivityViewModelHolder
import delegate.ViewModelEventBinder
import di.Injection
import kr.co.sysavan.pinkfongid.PinkfongIdManager
import kr.co.sysavan.pinkfongid.membership.data.ImageUrl
import kr.co.sysavan.sspatcher.SSWebLog
import kr.co.sysavan.bodlebookiap.R
import viewmodel.InteractiveProductConfig
import viewmodel.ProductViewModel

class ProductActivity : HiddenFragmentHost, BaseActivity() {

    /**
     * viewModels creates the model on first access and keeps it across configuration changes, so
     * the factory and repository lookup run once per activity scope.
     */
    private val viewModel : ProductViewModel by viewModels {
        ViewModelFactory(Injection.provideRepository(applicationContext), InteractiveProductConfig())
    }



    private lateinit var progressBar : ProgressBar

    private fun initProgressBar() {
        progressBar = findViewById(R.id.progress_bar)
    }



    private fun observeViewModel() {
        viewModel.loading().observe(this) {
            progressBar.visibility = when (it) {
                true -> View.VISIBLE
                false -> View.GONE
            }
        }


        viewModel.exposed().observe(this) {
            if (it) {
                // Purchased and subscribed are read as the LiveData values current at that moment,
                // so either may be null if it has not been set yet.
                SSWebLog.logEvent(
                    "exposed_mem",
                    "signin" to PinkfongIdManager.isSignedIn(),
                    "purchased" to viewModel.purchased().value,
                    "subscribed" to viewModel.subscribed().value
                )
            }
        }
    }



    override fun getThemeResId(): Int = R.style.MembershipTheme


    private lateinit var activityResultDelegate: ActivityResultDelegate
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        activityResultDelegate.onActivityResult(this, requestCode, resultCode, data)
    }

    /**
     * The instance is created with every activity object, but it is only added on a fresh start;
     * after recreation the fragment manager restores the earlier one.
     */
    private val productFragment: Fragment = ProductFragment.newInstance()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        initProgressBar()
        observeViewModel()
        // Skipping this when state was restored avoids stacking a second product fragment on top
        // of the one the fragment manager brings back.
        if (savedInstanceState == null) showProductFragment()



        ViewModelEventBinder(ActivityViewModelHolder(this, viewModel)).apply {
            observeMessages()
            observeErrors()
            observeSignIn()
            observePurchase()
            observeRestore()
            observeNavigation()
            observeFinish()
        }



        // The delegate gets savedInstanceState so it can read back what it wrote in
        // onSaveInstanceState.
        activityResultDelegate = ActivityResultDelegate(ActivityResultHandler(viewModel)).also {
            it.onCreate(this, savedInstanceState)
        }



        // The optional "user_group" extra is forwarded on every onCreate, including recreation;
        // when it is absent nothing is set.
        intent?.extras?.getString("user_group")?.let {
            viewModel.setUserGroup(it)
        }
    }



    private fun showProductFragment() {
        supportFragmentManager.apply {
            beginTransaction().run {
                add(R.id.container, productFragment, "product_fragment")
            }.commit()
        }
    }

    /**
     * All three dialogs share the "popup_fragment" tag, so a lookup by that tag finds whichever
     * was shown last.
     */
    fun showPopup(autoShow : Boolean = false) {
        ProductPopupFragment.newInstance(autoShow).show(supportFragmentManager, "popup_fragment")
    }

    fun showDefaultPopup() {
        DefaultPopupFragment.newInstance().show(supportFragmentManager, "popup_fragment")
    }

    private val hiddenFragment: Fragment by lazy { HiddenFragment.newInstance() }
    /**
     * replace removes the product fragment from the container, and addToBackStack lets Back
     * restore it; the lazily created hidden fragment is reused on later calls.
     */
    override fun showHiddenFragment() {
        supportFragmentManager.apply {
            beginTransaction().run {
                replace(R.id.container, hiddenFragment, "hidden_fragment")
                    .addToBackStack(null)
            }.commit()
        }
    }

    fun showDetails(details : List<ImageUrl>) {
        ProductDetailFragment.newInstance(details).show(supportFragmentManager, "popup_fragment")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        activityResultDelegate.onSaveInstanceState(outState)
    }
}
