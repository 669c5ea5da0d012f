/*
 * Keeps the store's state and drives it from MembershipRepository. load fetches the product page
 * chosen by ProductConfig, then the owned items, and publishes both as LiveData that the fragments
 * redraw from. Purchase, restore, sign-in and sign-out each run on viewModelScope, raise loading
 * around the repository call, and end by updating owned items or calling load again. Anything the
 * screen must do only once, such as a toast, popup, login launch or close, goes out as an Event so
 * a redelivered value is not handled twice. Loading starts as soon as the view model is created.
 */
package viewmodel

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import di.MembershipRepository
import kotlinx.coroutines.launch
import kr.co.sysavan.bodlebookiap.R
import kr.co.sysavan.pinkfongid.PinkfongIDError
import kr.co.sysavan.pinkfongid.membership.data.ImageUrl
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse
import net.openid.appauth.AuthorizationException

/** Which product page a store screen shows. */
abstract class ProductConfig {
    abstract val isInteractive: Boolean

    /**
     * Both page kinds carry a product list, and a missing list becomes an empty one.
     */
    fun productsOf(page: ProductPageResponse): List<Product> = when (page) {
        is ProductPageResponse.Interactive -> page.productPage.products.orEmpty()
        is ProductPageResponse.Ptv -> page.productPage.products.orEmpty()
    }
}

/** The interactive store (product API v3). */
class InteractiveProductConfig : ProductConfig() {
    override val isInteractive = true
}

/** The store's state (products, owned items, sign-in) and its one-time events for the screen. */
class ProductViewModel(
    private val repository: MembershipRepository,
    private val config: ProductConfig
) : ViewModel() {
    /** A one-time event: the first observer to take it handles it. */
    class Event<out T>(private val content: T) {
        private var taken = false
        /**
         * Returns the content once and null on every later call. For example, an error redelivered
         * to an activity recreated after rotation is not shown again.
         */
        fun take(): T? = if (taken) null else content.also { taken = true }
    }

    /** What the screen shows on top of the product list. */
    sealed class Navigation {
        class IntroducePopup(val images: List<ImageUrl>) : Navigation()
        object NoProductsPopup : Navigation()
        class Details(val images: List<ImageUrl>) : Navigation()
        object Hidden : Navigation()
    }

    companion object {
        /**
         * The request code the sign-in flow is launched with; ActivityResultHandler matches
         * results against it.
         */
        const val REQUEST_SIGN_IN = 0x5049
    }

    private val loading = MutableLiveData(false)
    private val exposed = MutableLiveData(false)
    private val purchased = MutableLiveData(false)
    private val subscribed = MutableLiveData(false)
    /**
     * Seeded from the repository so the first render already knows the sign-in state.
     */
    private val signedIn = MutableLiveData(repository.isLoggedIn())
    private val products = MutableLiveData<List<Product>>(emptyList())
    private val ownedItems = MutableLiveData<List<OwnedItem>>(emptyList())
    private val messages = MutableLiveData<Event<Int>>()
    private val errors = MutableLiveData<Event<Exception>>()
    private val signInRequests = MutableLiveData<Event<Unit>>()
    private val purchaseDone = MutableLiveData<Event<Unit>>()
    private val restoreDone = MutableLiveData<Event<Int>>()
    private val navigation = MutableLiveData<Event<Navigation>>()
    private val finishRequests = MutableLiveData<Event<Unit>>()
    private var userGroup: String? = null
    /**
     * Set after the first successful page load, so the intro popup is offered at most once for
     * each view model.
     */
    private var introduced = false

    /** The interactive page's introduce images. */
    var introduceImages: List<ImageUrl> = emptyList()
        private set

    fun loading(): LiveData<Boolean> = loading
    fun exposed(): LiveData<Boolean> = exposed
    fun purchased(): LiveData<Boolean> = purchased
    fun subscribed(): LiveData<Boolean> = subscribed
    fun signedIn(): LiveData<Boolean> = signedIn
    fun products(): LiveData<List<Product>> = products
    fun ownedItems(): LiveData<List<OwnedItem>> = ownedItems
    fun messages(): LiveData<Event<Int>> = messages
    fun errors(): LiveData<Event<Exception>> = errors
    fun signInRequests(): LiveData<Event<Unit>> = signInRequests
    fun purchaseDone(): LiveData<Event<Unit>> = purchaseDone
    fun restoreDone(): LiveData<Event<Int>> = restoreDone
    fun navigation(): LiveData<Event<Navigation>> = navigation
    fun finishRequests(): LiveData<Event<Unit>> = finishRequests

    init {
        // The page starts loading as soon as the view model is built, before any screen observes
        // it.
        load()
    }

    /** The user group the host app opened the store for. */
    fun setUserGroup(group: String) {
        userGroup = group
    }

    private fun fail(error: State) {
        // A repository failure becomes an Exception whose message is the State's name.
        errors.value = Event(Exception(error.name))
    }

    private fun updateOwned(items: List<OwnedItem>) {
        ownedItems.value = items
        // purchased means at least one item is owned, not that any particular product is owned.
        purchased.value = items.isNotEmpty()
    }

    /** Loads the product page, then the owned items. */
    fun load() = viewModelScope.launch {
        loading.value = true
        signedIn.value = repository.isLoggedIn()
        // A page failure is reported, but loading still goes on to fetch the owned items.
        when (val page = repository.loadPage(config.isInteractive)) {
            is Result.Success -> page.data?.let { config.productsOf(it) }.orEmpty().let { list ->
                products.value = list
                subscribed.value = list.any { it.isSubscribed }
                val intro = (page.data as? ProductPageResponse.Interactive)?.productPage?.introducePopups.orEmpty()
                introduceImages = intro
                // An empty list takes priority over the intro: a page with no products but with
                // intro images shows only the no-products popup.
                when {
                    list.isEmpty() -> navigation.value = Event(Navigation.NoProductsPopup)
                    intro.isNotEmpty() && !introduced -> navigation.value = Event(Navigation.IntroducePopup(intro))
                }
                introduced = true
            }
            is Result.Error -> fail(page.error)
        }
        // The owned items load after the page step, whether or not that step succeeded.
        when (val owned = repository.loadOwnedItems()) {
            is Result.Success -> updateOwned(owned.data.orEmpty())
            is Result.Error -> fail(owned.error)
        }
        loading.value = false
        // exposed becomes true after the first finished load and stays true.
        exposed.value = true
    }

    /** The product list is in front again (e.g. back from the hidden fragment): show it fresh. */
    fun onProductFragmentShown() {
        load()
    }

    fun purchase(activity: Activity, product: Product) = viewModelScope.launch {
        loading.value = true
        // loading is cleared after either outcome, while owned items change only on success.
        when (val r = repository.purchase(activity, product)) {
            is Result.Success -> {
                updateOwned(r.data?.ownedItems.orEmpty())
                purchaseDone.value = Event(Unit)
            }
            is Result.Error -> fail(r.error)
        }
        loading.value = false
    }

    fun restore() = viewModelScope.launch {
        loading.value = true
        when (val r = repository.restore()) {
            is Result.Success -> {
                updateOwned(r.data?.ownedItems.orEmpty())
                // The count is the number of owned items the restore returned; for example, 3
                // returned items produce a restore message with 3.
                restoreDone.value = Event(r.data?.ownedItems.orEmpty().size)
            }
            is Result.Error -> fail(r.error)
        }
        loading.value = false
    }

    fun requestSignIn() {
        signInRequests.value = Event(Unit)
    }

    /**
     * Using REQUEST_SIGN_IN makes the result come back through ActivityResultHandler.
     */
    fun login(activity: Activity) = viewModelScope.launch { repository.login(activity, REQUEST_SIGN_IN) }

    fun onSignedIn() {
        messages.value = Event(R.string.membership_signed_in)
        // The previous user's owned items are cleared before reloading.
        repository.clearOwnedItems()
        load()
    }

    fun onSignInFailed(exception: AuthorizationException?) {
        // A missing exception counts as the user cancelling. Errors wrapped as AuthCancelled are
        // dropped, so a cancel shows no error.
        val error = PinkfongIDError.wrap(exception ?: AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW)
        if (error !is PinkfongIDError.AuthCancelled) errors.value = Event(error)
    }

    fun logout() = viewModelScope.launch {
        repository.logout()
        messages.value = Event(R.string.membership_signed_out)
        // Reloads after logout so the sign-in state and owned items follow.
        load()
    }

    fun setPreLiveMode(preLive: Boolean) {
        // Only writes the flag; nothing is reloaded here.
        repository.preLiveMode = preLive
    }

    fun isPreLiveMode() = repository.preLiveMode

    fun showDetails(product: Product) {
        // A product with no thumbnail opens nothing.
        product.thumbnail?.let { navigation.value = Event(Navigation.Details(listOf(it))) }
    }

    fun showHidden() {
        navigation.value = Event(Navigation.Hidden)
    }

    fun close() {
        finishRequests.value = Event(Unit)
    }
}
