/*
 * Lists request and billing outcomes, each with a fixed numeric code, and maps HTTP statuses onto
 * the HTTP-related constants.
 */
package kr.co.sysavan.pinkfongid.membership.data

enum class State(private val code: Int) {
    Ok(code = 10000),
    HttpBadRequest(code = 40001),
    HttpRequestUnauthorized(code = 40002),
    HttpRequestTimeout(code = 40005),
    ServerError(code = 40006),
    NotConnectedToInternet(code = 40007),
    PidAccessTokenFreshFail(code = 50002),
    PurchaseUnavailable(code = 60001),
    PurchaseUserCanceled(code = 60002),
    InvalidItem(code = 60003),
    ItemAlreadyPurchased(code = 60004),
    GoogleBillingUnavailable(code = 61001),
    GoogleItemNotOwned(code = 61002),
    AmazonBillingFailed(code = 62001),
    AmazonBillingNotSupported(code = 62002),
    AmazonBillingLoggedOut(code = 62003),
    UnknownError(code = 99999),
    RetryOver(code = 2002);

    /**
     * True only for the four constants that fromHttpStatus can return.
     */
    fun isHttpError(): Boolean {
        return this == HttpBadRequest || this == HttpRequestUnauthorized
                || this == HttpRequestTimeout || this == ServerError
    }

    companion object {
        /**
         * Only 400, 401 and 408 get their own State; every other status in 400..599 becomes
         * ServerError, so 404 and 500 both map to ServerError. Codes outside that range, such as
         * 200 or 302, throw IllegalArgumentException, which Result.fromException catches.
         */
        fun fromHttpStatus(code: Int): State {
            return when (code) {
                in 400..599 -> {
                    when (code) {
                        400 -> {
                            HttpBadRequest
                        }
                        401 -> {
                            HttpRequestUnauthorized
                        }
                        408 -> {
                            HttpRequestTimeout
                        }
                        else -> {
                            ServerError
                        }
                    }
                }
                else -> {
                    throw IllegalArgumentException()
                }
            }
        }
    }
}
