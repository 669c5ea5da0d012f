/*
 * Picks the installed app store at runtime. createMarketManager looks up the AMAZON and then the
 * GOOGLE_PLAY implementation classes by name and instantiates the first one found as an AppStore.
 * It then builds that store's billing manager from the application context and keeps it in
 * INSTANCE. INSTANCE stays uninitialized until that call, and the current market is updated as a
 * side effect of the lookup.
 */
package kr.co.sysavan.pinkfongid.membership.data

import android.content.Context
import androidx.annotation.Keep
import kr.co.sysavan.pinkfongid.membership.AppStore
import kr.co.sysavan.pinkfongid.membership.MarketManager

@Keep
enum class Market(val pkg: String, val marketName: String) {

    GOOGLE_PLAY("kr.co.sysavan.pinkfongid.membership.Google", "googlemarket"),
    AMAZON("kr.co.sysavan.pinkfongid.membership.Amazon", "amazon"),

    // no installed market
    NOT_FOUND("NOT_FOUND!!", "NOT_FOUND!!");

    companion object {

        lateinit var INSTANCE: MarketManager

        fun createMarketManager(context: Context): MarketManager {
            val billingManager = loadDefaultStore()
                .billingManagerClass
                .getConstructor(Context::class.java)
                .newInstance(context.applicationContext)
            return (billingManager as MarketManager).also { INSTANCE = it }
        }

        private fun loadDefaultStore(): AppStore {
            return loadStore(findInstalledMarketClassName(AMAZON, GOOGLE_PLAY))
        }

        private fun loadStore(store: String): AppStore {
            return try {
                (Class.forName(store).getConstructor().newInstance()) as AppStore
            } catch (e: Exception) {
                // Any reflective failure, including a class that is not an AppStore, becomes an
                // IllegalStateException with no message or cause.
                throw IllegalStateException()
            }
        }

        // Returns the first market class that is present; every present market becomes current in turn
        private fun findInstalledMarketClassName(vararg markets: Market): String {
            val nameOfMarkets = mutableListOf<String>()

            markets.forEach {
                val name = try {
                    val className = Class.forName(it.pkg).name
                    setCurrentMarket(it)
                    className
                } catch (e: ClassNotFoundException) {
                    null
                }
                if (name != null) {
                    nameOfMarkets.add(name)
                }
            }

            if (nameOfMarkets.isEmpty()) {
                throw ClassNotFoundException()
            }

            // With both classes present, the result is Amazon's class name while current ends as
            // GOOGLE_PLAY; with neither present, the check above throws.
            return nameOfMarkets.first()
        }

        private var current :Market = NOT_FOUND

        fun setCurrentMarket(market: Market) {
            current = market
        }

        fun getCurrentMarket() = current
    }
}
