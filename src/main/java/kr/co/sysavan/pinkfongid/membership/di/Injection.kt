/*
 * Wires the membership store together. provideRepository builds one Retrofit client on the base
 * URL from ServerConfig, picks the Google or AMAZON implementations by the current market, and
 * passes them, with caches backed by preferences, to MembershipRepository. The repository gets a
 * fresh access token before each server call and serves owned items from the cache when it can.
 * After every successful purchase or restore it registers the market's receipts with the server
 * and stores the owned items, offline expiry, rgToken and receipt-token hash that come back.
 */
package di

import android.app.Activity
import android.content.Context
import kr.co.sysavan.pinkfongid.PinkfongIdManager
import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.Token
import kr.co.sysavan.pinkfongid.membership.data.UserInfo
import kr.co.sysavan.pinkfongid.membership.data.hashReceiptTokens
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.LoginRequest
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse
import kr.co.sysavan.pinkfongid.membership.data.source.local.PreferenceStorage
import kr.co.sysavan.pinkfongid.membership.data.source.local.membership.MembershipCache
import kr.co.sysavan.pinkfongid.membership.data.source.local.membership.MembershipCacheImpl
import kr.co.sysavan.pinkfongid.membership.data.source.local.product.ProductCache
import kr.co.sysavan.pinkfongid.membership.data.source.local.product.ProductCacheImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.AmazonMarketRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.GoogleMarketRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.MarketRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.amazon.AmazonMembershipRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.google.GoogleMembershipRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.interactive.InteractiveProductRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.pinkfongtv.PtvProductRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.user.UserRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.user.UserRemoteImpl
import membership.ServerConfig
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Builds the store's repository on the membership API (ServerConfig), the market and the ID sign-in. */
object Injection {
    fun provideRepository(context: Context): MembershipRepository {
        val app = context.applicationContext
        // Default headers are filled from the app's package info before any request is built.
        Headers.populateDefaultHeaders(app.packageManager.getPackageInfo(app.packageName, 0))
        val server = ServerConfig.server ?: throw IllegalStateException("ServerConfig.server is not set")
        // Retrofit rejects a base URL whose path doesn't end in a slash, so baseUrl must end with
        // one.
        val retrofit = Retrofit.Builder()
            .baseUrl(server.baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val productApi = retrofit.create(ProductApiService::class.java)
        val membershipApi = retrofit.create(MembershipApiService::class.java)
        // With no market class in the build, the store still shows products; buying then ends unavailable.
        val marketManager = runCatching { Market.createMarketManager(app) }.getOrNull()
        // Any market other than AMAZON, including none at all, gets the Google implementations.
        val isAmazon = Market.getCurrentMarket() == Market.AMAZON
        val storage = PreferenceStorage(app)
        return MembershipRepository(
            interactiveRemote = InteractiveProductRemoteImpl(productApi),
            ptvRemote = PtvProductRemoteImpl(productApi),
            membershipRemote = if (isAmazon) AmazonMembershipRemoteImpl(membershipApi) else GoogleMembershipRemoteImpl(membershipApi),
            marketRemote = marketManager?.let { if (isAmazon) AmazonMarketRemoteImpl(it) else GoogleMarketRemoteImpl(it) },
            userRemote = UserRemoteImpl(PinkfongIdManager),
            membershipCache = MembershipCacheImpl(storage),
            productCache = ProductCacheImpl(storage, server)
        )
    }
}

/**
 * The constructor is module-internal, so outside code gets a repository through
 * Injection.provideRepository.
 */
class MembershipRepository internal constructor(
    private val interactiveRemote: ProductRemote,
    private val ptvRemote: ProductRemote,
    private val membershipRemote: MembershipRemote,
    private val marketRemote: MarketRemote?,
    private val userRemote: UserRemote,
    private val membershipCache: MembershipCache,
    private val productCache: ProductCache
) {
    /**
     * Passed to user calls that take a request but need no data.
     */
    private object NoRequest : Request

    /**
     * Reads and writes go straight to productCache, which loadPage also reads.
     */
    var preLiveMode: Boolean
        get() = productCache.preLiveMode
        set(value) {
            productCache.preLiveMode = value
        }

    fun isLoggedIn() = userRemote.isLoggedIn()

    /** A fresh access token when signed in, null when signed out. */
    private suspend fun accessToken(): Result<String?> = userRemote.refreshToken(NoRequest)

    /**
     * Gets a fresh token before running block. An error ends the call with that error and block
     * never runs. A signed-out user gets Success(null), so block still runs, with no access token.
     */
    private suspend fun <T> withAccessToken(block: suspend (String?) -> Result<T>): Result<T> =
        when (val token = accessToken()) {
            is Result.Success -> block(token.data)
            is Result.Error -> token
        }

    /**
     * The request carries the access token, the stored rgToken and the pre-live flag; interactive
     * chooses between the interactive and ptv product remotes.
     */
    suspend fun loadPage(interactive: Boolean): Result<out ProductPageResponse> = withAccessToken { access ->
        val request = ProductRequest(Token(access, membershipCache.getRgToken()), productCache.preLiveMode)
        (if (interactive) interactiveRemote else ptvRemote).getPage(request)
    }

    /** Owned items from the cache until it expires, else from the membership API. */
    suspend fun loadOwnedItems(): Result<List<OwnedItem>> {
        // A cached list is returned at once, with no token refresh and no network call.
        membershipCache.getOwnedItems()?.let { return Result.createSuccess(it) }
        return withAccessToken { access ->
            val rgToken = membershipCache.getRgToken()
            // With neither an access token nor an rgToken there is nothing to ask for, so the
            // result is an empty list, and it is not cached.
            if (access == null && rgToken == null) return@withAccessToken Result.createSuccess(emptyList())
            // The rgToken is sent only when signed out. Signed in gives Headers(access) with no
            // rgToken; signed out with an rgToken gives Headers(null) with that rgToken.
            when (val r = membershipRemote.getOwnedItems(OwnedItemRequest(Headers(access), rgToken = if (access == null) rgToken else null))) {
                is Result.Success -> {
                    val items = r.data?.ownedItems.orEmpty()
                    membershipCache.setOwnedItems(items)
                    // -1 is stored when the response has no offline expiry.
                    membershipCache.setOfflineExpiresDate(r.data?.offlineExpiresDate ?: -1)
                    Result.createSuccess(items)
                }
                is Result.Error -> r
            }
        }
    }

    /**
     * Sends the receipts with a flag that is true only when signed in. Only a successful response
     * with data updates the cache, and the result is returned unchanged either way.
     */
    private suspend fun register(receipts: IAPReceipts): Result<RegisterResponse> = withAccessToken { access ->
        val r = membershipRemote.registerReceipt(ReceiptRequest(Headers(access), receipts, access != null))
        (r as? Result.Success)?.data?.let { response ->
            membershipCache.setOwnedItems(response.ownedItems)
            membershipCache.setOfflineExpiresDate(response.offlineExpiresDate)
            // A response without an rgToken keeps the one already stored.
            response.rgToken?.let { membershipCache.setRgToken(it) }
            // The stored hash covers the tokens of exactly the receipts registered here.
            membershipCache.setTokenHash(receipts.receiptData.receipts.hashReceiptTokens())
        }
        r
    }

    /** Buys the product in the market, then registers its receipt with the membership API. */
    suspend fun purchase(activity: Activity, product: Product): Result<RegisterResponse> {
        val market = marketRemote ?: return Result.createError(State.PurchaseUnavailable)
        // The request type decides the market call. A subscription goes through purchaseDirect
        // with request.oldReceipt, a non-consumable goes through purchase, and any other type ends
        // as InvalidItem without reaching the market.
        val bought = when (val request = PurchaseRequest.Google.createRequest(activity, product)) {
            is PurchaseRequest.Google.Subs -> market.purchaseDirect(
                PurchaseParams.Google.Subs.Builder(activity).setProduct(request.product).setOldReceipt(request.oldReceipt).build()
            )
            is PurchaseRequest.Google.NcItem -> market.purchase(
                PurchaseParams.Google.NonConsume.Builder(activity).setProduct(request.product).build()
            )
            else -> return Result.createError(State.InvalidItem)
        }
        // A success without receipts is reported as PurchaseUnavailable. Otherwise the receipts
        // are registered, so a market error never reaches the server.
        return when (bought) {
            is Result.Success -> bought.data?.let { register(it) } ?: Result.createError(State.PurchaseUnavailable)
            is Result.Error -> bought
        }
    }

    /** Registers what the market still holds for this account. */
    suspend fun restore(): Result<RegisterResponse> {
        val market = marketRemote ?: return Result.createError(State.PurchaseUnavailable)
        // Follows the same rules as purchase: no market, or a success without data, ends as
        // PurchaseUnavailable.
        return when (val held = market.restore()) {
            is Result.Success -> held.data?.let { register(it) } ?: Result.createError(State.PurchaseUnavailable)
            is Result.Error -> held
        }
    }

    suspend fun login(activity: Activity, requestCode: Int) = userRemote.login(LoginRequest(activity, requestCode))

    suspend fun getUserInfo(): UserInfo = userRemote.getUserInfo(NoRequest)

    suspend fun logout(): Boolean {
        // The cache is cleared before the user remote is asked, so cached membership data is gone
        // even when logout returns false.
        membershipCache.clear()
        return userRemote.logout(NoRequest)
    }

    /** Drops the cached owned items, so the next load asks the membership API. */
    fun clearOwnedItems() = membershipCache.setOfflineExpiresDate(-1)
}
