/*
 * Holds the shared base for the store activities, a marker for screens that can open the test
 * settings, and the factory that builds ProductViewModel from a repository and a product config.
 */
package base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import di.MembershipRepository
import kr.co.sysavan.bodlebookiap.R
import viewmodel.ProductConfig
import viewmodel.ProductViewModel

/** A store screen: its theme (getThemeResId), then the product container with its progress bar. */
abstract class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Each screen names its theme by overriding getThemeResId.
        getThemeResId().takeIf { it != 0 }?.let { setTheme(it) }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.membership_activity_product)
    }
}

/** A screen that can show the hidden (test settings) fragment. */
interface HiddenFragmentHost {
    fun showHiddenFragment()
}

class ViewModelFactory(
    private val repository: MembershipRepository,
    private val config: ProductConfig
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ProductViewModel(repository, config) as T
}
