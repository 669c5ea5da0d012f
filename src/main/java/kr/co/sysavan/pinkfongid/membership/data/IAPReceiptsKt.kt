/*
 * Reduces a receipt list to one SHA-512 fingerprint of its joined tokens, sorted first so that
 * list order does not matter.
 */
@file:JvmName("IAPReceiptsKt")

package kr.co.sysavan.pinkfongid.membership.data

import java.math.BigInteger
import java.security.MessageDigest

/**
 * Returns 128 hex digits: %0128x restores the leading zeros that BigInteger drops from the 64-byte
 * digest.
 */
internal fun List<IAPReceipt>.hashReceiptTokens(): String {
    return this
        .map { receipt -> receipt.token }.sorted().joinToString(separator = "")
        .let { concatenatedTokens ->
            MessageDigest.getInstance("SHA-512").apply {
                reset()
                update(concatenatedTokens.toByteArray(Charsets.UTF_8))
            }.let { digest ->
                String.format("%0128x", BigInteger(1, digest.digest()))
            }
        }
}
