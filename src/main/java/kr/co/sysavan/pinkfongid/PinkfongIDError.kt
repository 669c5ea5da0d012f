/*
 * Maps failures from the sign-in flow into four error types that callers can branch on and show to
 * users. wrap returns a PinkfongIDError unchanged, sorts AppAuth exceptions by comparing them with
 * known template errors, treats any IOException as a network error, and puts everything else in
 * EtcError. displayString reads a localized message from shared app resources only for the network
 * and server types; the other two yield an empty string.
 */
package kr.co.sysavan.pinkfongid

import kr.co.sysavan.sspatcher.SharedAppContext
import java.io.IOException
import net.openid.appauth.AuthorizationException

sealed class PinkfongIDError constructor(
    cause: Throwable
) : Exception(cause.message, cause) {

    /**
     * Empty for AuthCancelled and EtcError, which makes their displayString empty as well.
     */
    protected open val defaultConstant: String = ""
    val displayString: String
        get() {
            return if (!(defaultConstant.isEmpty())) {
                val exception: AuthorizationException? = cause as? AuthorizationException
                // For AuthorizationException causes, the exception's code is appended on a
                // second line after "ErrorCode: ".
                exception?.let { cause: AuthorizationException ->  "$defaultConstant\nErrorCode: " + cause.code  } ?: defaultConstant
            } else {
                ""
            }
        }

    class AuthCancelled internal constructor(cause: Throwable) : PinkfongIDError(cause)
    class NetworkError internal constructor(cause: Throwable) : PinkfongIDError(cause) {
        override val defaultConstant: String
            get() = SharedAppContext.get().getString(R.string.networkError)
    }
    class ServerError internal constructor(cause: Throwable) : PinkfongIDError(cause) {
        override val defaultConstant: String
            get() = SharedAppContext.get().getString(R.string.serverError)
    }
    class EtcError internal constructor(cause: Throwable) : PinkfongIDError(cause)

    companion object FACTORY {
        fun wrap(t: Throwable): PinkfongIDError {
            return when (t) {
                is PinkfongIDError -> t
                is AuthorizationException -> {
                    // The when matches by equals, which AuthorizationException defines by type and
                    // code, so any exception with a matching type and code maps here regardless of
                    // its message.
                    when (t) {
                        AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW, AuthorizationException.GeneralErrors.PROGRAM_CANCELED_AUTH_FLOW -> AuthCancelled(t)
                        AuthorizationException.GeneralErrors.NETWORK_ERROR -> NetworkError(t)
                        AuthorizationException.AuthorizationRequestErrors.SERVER_ERROR, AuthorizationException.AuthorizationRequestErrors.TEMPORARILY_UNAVAILABLE -> ServerError(t)
                        else -> EtcError(t)
                    }
                }

                is IOException -> NetworkError(t)
                else -> EtcError(t)
            }
        }
    }
}
