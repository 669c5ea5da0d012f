/*
 * Keeps the owned-item list as JSON in Storage, next to an offline expiry in seconds, the rg token
 * and the token hash. getOwnedItems first asks isExpired, and a missing or past expiry erases the
 * stored list. Otherwise it parses the list, keeps only active items and writes the shorter list
 * back. The list survives reads only after setOfflineExpiresDate has stored a future time in
 * seconds. clear resets all four keys.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local.membership

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.filterActive
import kr.co.sysavan.pinkfongid.membership.data.source.local.Storage
import kr.co.sysavan.sscore.Logger

internal class MembershipCacheImpl(
    private val storage: Storage
) : MembershipCache {

    companion object {
        const val OWNED_ITEM = "owned_item_v2"
        const val OFFLINE_EXPIRES_DATE = "offline_expires_date_v2"
        const val RG_TOKEN = "rg_token_v2"
        const val TOKEN_HASH = "token_hash_v2"
    }

    private val gson = Gson()

    override fun getOwnedItems(): List<OwnedItem>? {
        if (isExpired()) {
            storage.putString(OWNED_ITEM, null)

            return null
        }

        val ownedItem = storage.getString(OWNED_ITEM, null)
        if (ownedItem == null) {
            runCatching { Logger.getLogger("Membership").log("[Local owned item] is null") }

            return null
        }

        // A parameterized type is needed because List<OwnedItem> is erased at runtime. Without it,
        // Gson would build generic maps instead of OwnedItem objects.
        val type = TypeToken.getParameterized(List::class.java, OwnedItem::class.java).type

        val list: List<OwnedItem> = try {
            gson.fromJson<List<OwnedItem>>(ownedItem, type).also { list ->
                runCatching { Logger.getLogger("Membership").log("[Local owned item] $list") }
            }
        } catch (e: Exception) {
            e.printStackTrace()

            // Clearing corrupt JSON makes later reads return null quickly instead of failing to
            // parse every time.
            storage.putString(OWNED_ITEM, null)

            return null
        }

        // For example, if three stored items leave two after filterActive, two are returned and
        // the stored JSON is rewritten to hold only those two.
        val activeOwnedItems = list.filterActive()
        if (list.size != activeOwnedItems.size) {
            // 활성 항목만 남긴 목록으로 저장소를 갱신합니다.
            storage.putString(OWNED_ITEM, gson.toJson(activeOwnedItems))
        }

        return activeOwnedItems
    }

    override fun setOwnedItems(list: List<OwnedItem>?) {
        storage.putString(OWNED_ITEM, gson.toJson(list))
    }

    override fun getRgToken(): String? = storage.getString(RG_TOKEN, null)

    override fun setRgToken(rgToken: String?) {
        storage.putString(RG_TOKEN, rgToken)
    }

    override fun setTokenHash(tokenHash: String?) {
        storage.putString(TOKEN_HASH, tokenHash)
    }

    override fun setOfflineExpiresDate(offlineExpiresDate: Long) {
        storage.putLong(OFFLINE_EXPIRES_DATE, offlineExpiresDate)
    }

    override fun clear() {
        setOwnedItems(null)
        // -1 is the same sentinel isExpired checks, so after clear every read counts as expired.
        setOfflineExpiresDate(-1)
        setRgToken(null)
        setTokenHash(null)
    }

    private fun isExpired(): Boolean {
        val date = storage.getLong(OFFLINE_EXPIRES_DATE, -1L)
        // -1 marks a missing expiry and is treated as expired, which wipes the list.
        if (date == -1L) {
            runCatching { Logger.getLogger("Membership").log("[Is expired owned] null") }

            return true
        }

        // 만료 일시는 초 단위로 저장됩니다.
        val currentDate = System.currentTimeMillis() / 1000
        // Strict less-than: a stored value of 1000 is still valid at second 1000 and expired at
        // 1001.
        return (date < currentDate).also {
            runCatching { Logger.getLogger("Membership").log("[Is expired owned] owned item is expired? $it") }
        }
    }
}
