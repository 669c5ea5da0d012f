/*
 * Hosts the TV variant of the membership product screen, using PinkfongTvProductConfig and
 * TvProductFragment. It wires the same progress bar, event binder and activity-result delegate in
 * the same order as the interactive screen. It does not log exposure or read a user group. A
 * back-stack listener calls onProductFragmentShown whenever the tagged product fragment is a
 * TvProductFragment.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.activity.viewModels
import base.BaseActivity
import base.HiddenFragmentHost
import base.ViewModelFactory
import delegate.ActivityResultDelegate
import delegate.ActivityResultHandler
import delegate.ActivityViewModelHolder
import delegate.ViewModelEventBinder
import di.Injection
import kr.co.sysavan.bodlebookiap.R
import tvconfig.PinkfongTvProductConfig
import viewmodel.ProductViewModel

class ProductActivity : HiddenFragmentHost, BaseActivity() {

    private val viewModel : ProductViewModel by viewModels {
        ViewModelFactory(Injection.provideRepository(applicationContext), PinkfongTvProductConfig())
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
    }



    override fun getThemeResId(): Int = R.style.MembershipTheme


    private lateinit var activityResultDelegate: ActivityResultDelegate
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        activityResultDelegate.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        initProgressBar()
        observeViewModel()
        // This runs on every onCreate, so each new activity instance registers its own listener;
        // the tag check inside decides whether to add a fragment.
        addProductFragment()

        ViewModelEventBinder(ActivityViewModelHolder(this, viewModel)).apply {
            observeMessages()
            observeErrors()
            observeSignIn()
            observePurchase()
            observeRestore()
            observeNavigation()
            observeFinish()
        }



        activityResultDelegate = ActivityResultDelegate(ActivityResultHandler(viewModel)).also {
            it.onCreate(this, savedInstanceState)
        }
    }



    override fun showHiddenFragment() {
        supportFragmentManager.apply {
            beginTransaction().run {
                // A new TvHiddenFragment is built on each call instead of reusing one instance.
                replace(R.id.container, TvHiddenFragment.newInstance(), "hidden_fragment")
                    .addToBackStack(null)
            }.commit()
        }
    }

    private fun addProductFragment() {
        supportFragmentManager.apply {
            // On every back stack change, tell the view model when the product fragment is present
            addOnBackStackChangedListener {
                findFragmentByTag("product_fragment")
                    ?.takeIf { it is TvProductFragment }
                    ?.let {
                        viewModel.onProductFragmentShown()
                    }
            }

            // Checking the tag rather than savedInstanceState also skips the add when the fragment
            // manager has already restored a product fragment.
            if (findFragmentByTag("product_fragment") == null) beginTransaction().run {
                add(R.id.container, TvProductFragment.newInstance(), "product_fragment")
            }.commit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // super is called first, then the delegate writes its own state into the same bundle that
        // onCreate later hands back to it.
        activityResultDelegate.onSaveInstanceState(outState)
    }
}
