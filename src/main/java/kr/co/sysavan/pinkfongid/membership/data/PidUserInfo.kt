/*
 * Carries a signed-in user's owner id and email as a UserInfo. Equality, hashing and the printed
 * form all use both fields.
 */
package kr.co.sysavan.pinkfongid.membership.data

data class PidUserInfo(
    val ownerId: Long,
    private val email: String,
): UserInfo() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PidUserInfo) return false

        if (ownerId != other.ownerId) return false
        if (email != other.email) return false

        return true
    }

    override fun hashCode(): Int {
        var result = ownerId.hashCode()
        result = 31 * result + email.hashCode()
        return result
    }

    override fun toString(): String {
        return "PidUserInfo(ownerId=$ownerId, email=$email)"
    }
}
