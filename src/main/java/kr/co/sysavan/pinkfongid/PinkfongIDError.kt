package kr.co.sysavan.pinkfongid

import appcontext.AppContext
import java.io.IOException
import net.openid.appauth.AuthorizationException
import resources.ErrorMessages

/**
 * Message and cause both come from the wrapped throwable.
 */
sealed class PinkfongIDError constructor(
    cause: Throwable
) : Exception(cause.message, cause) {

    /**
     * An empty value makes displayString empty, which is the case for AuthCancelled and EtcError.
     */
    protected open val defaultConstant: String = ""
    val displayString: String
        get() {
            return if (!(defaultConstant.isEmpty())) {
                val exception: AuthorizationException? = cause as? AuthorizationException
                // For AuthorizationException causes, the exception's o value is appended on a
                // second line after "ErrorCode: ".
                exception?.let { cause: AuthorizationException ->  "$defaultConstant\nErrorCode: " + cause.o  } ?: defaultConstant
            } else {
                ""
            }
        }

    class AuthCancelled internal constructor(cause: Throwable) : PinkfongIDError(cause)
    class NetworkError internal constructor(cause: Throwable) : PinkfongIDError(cause) {
        /**
         * Resolved from the app context on every access, not cached.
         */
        override val defaultConstant: String
            get() = AppContext.getContext().getString(ErrorMessages.networkError)
    }
    class ServerError internal constructor(cause: Throwable) : PinkfongIDError(cause) {
        override val defaultConstant: String
            get() = AppContext.getContext().getString(ErrorMessages.serverError)
    }
    class EtcError internal constructor(cause: Throwable) : PinkfongIDError(cause)

    companion object FACTORY {
        /**
         * Already-wrapped errors are returned unchanged. AuthorizationException is matched by
         * equality against the template constants, and any other code becomes EtcError.
         */
        fun wrap(t: Throwable): PinkfongIDError {
            return when (t) {
                is PinkfongIDError -> t
                is AuthorizationException -> {
                    when (t) {
                        AuthorizationException.b_2.b, AuthorizationException.b_2.c -> AuthCancelled(t)
                        AuthorizationException.b_2.d -> NetworkError(t)
                        AuthorizationException.a_2.f, AuthorizationException.a_2.g -> ServerError(t)
                        else -> EtcError(t)
                    }
                }

                is IOException -> NetworkError(t)
                else -> EtcError(t)
            }
        }
    }
}
