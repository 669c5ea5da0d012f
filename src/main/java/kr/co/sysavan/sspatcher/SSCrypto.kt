/*
 * Encrypts and decrypts text and bytes with AES in CBC mode, using a 256-bit key derived from a
 * password by PBKDF2 over a salt. An instance creates one random IV and one salt on first use and
 * reuses them for every call that does not carry its own, so output made without metadata can only
 * be read by an instance holding the same pair. Derived keys are cached per password and salt, and
 * the text methods share this state under the instance lock. Text without the "]" marker goes to
 * LegacySimpleCrypto, a seed-keyed plain AES scheme with hex and Base64 layers. BinaryCodec and
 * KeyUtils wrap the Base64 and key-length steps as standalone helpers.
 */
package kr.co.sysavan.sspatcher

import android.util.Base64
import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Password based AES/CBC encryption with PBKDF2 derived keys.
 * The encrypted text is "]" + data, optionally followed by "]" + iv and "]" + salt.
 */
class SSCrypto {

    /**
     * Null until retrieveIV fills it, after which every encryption by this instance uses the same
     * 16 bytes.
     */
    private var iv: ByteArray? = null
    /**
     * Null until retrieveSalt fills it; once set, the same 32 bytes feed every key derivation that
     * has no salt of its own.
     */
    private var salt: ByteArray? = null

    /** derived keys, keyed by a hash of password and salt */
    private val keyCache = HashMap<String, SecretKey>()

    constructor()

    /**
     * Fixes the IV and salt, for example ones read back from earlier output, so the metadata-free
     * methods can read and write data compatible with it. The sizes must be exactly 16 and 32
     * bytes, or IllegalStateException is thrown.
     */
    constructor(iv: ByteArray, salt: ByteArray) {
        if (iv.size != IV_SIZE) throw IllegalStateException("SSCrypto invalid iv")
        this.iv = iv
        if (salt.size != SALT_SIZE) throw IllegalStateException("SSCrypto invalid salt")
        this.salt = salt
    }

    /**
     * Encodes the data as UTF-8, derives the key from the password and the instance salt, and
     * encrypts with the instance IV. For example, a 5-byte text pads to one 16-byte block, so the
     * result is "]" plus 24, "]" plus 24, and "]" plus 44 Base64 characters.
     */
    @Synchronized
    fun encryptText(pwd: String, data: String): String {
        // 암호화할 내용이 없으면 패스
        if (data.isEmpty()) return ""

        val dataBytes = data.toByteArray(Charsets.UTF_8)
        val ivBytes = retrieveIV()
        val saltBytes = retrieveSalt()
        val secureKey = deriveSecureKey(pwd, saltBytes)

        val rawEncryptedBytes = encryptRawBytes(dataBytes, secureKey, ivBytes)
        return "]" +
                Base64.encodeToString(rawEncryptedBytes, Base64.NO_WRAP) +
                "]" +
                Base64.encodeToString(ivBytes, Base64.NO_WRAP) +
                "]" +
                Base64.encodeToString(saltBytes, Base64.NO_WRAP)
    }

    /**
     * Looks the key up by computeSimpleHash(pwd, salt). On a miss it runs PBKDF2 with HMAC-SHA1,
     * 100 iterations and a 256-bit output, wraps the 32 bytes as an AES key and stores it in
     * keyCache.
     */
    @Synchronized
    fun deriveSecureKey(pwd: String, salt: ByteArray): SecretKey {
        val cacheKey = computeSimpleHash(pwd, salt)
        return keyCache[cacheKey] ?: run {
            val spec = PBEKeySpec(pwd.toCharArray(), salt, 100, 256)
            val retVal = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
            val pbeSecretKey = SecretKeySpec(retVal, "AES")
            keyCache[cacheKey] = pbeSecretKey
            return pbeSecretKey
        }
    }

    /**
     * Creates the IV on the first call only. Later calls return the same array object, so a caller
     * that changes it changes this instance's IV.
     */
    @Synchronized
    fun retrieveIV(): ByteArray {
        if (iv == null) {
            iv = generateRandom(IV_SIZE)
        }
        return iv!!
    }

    /**
     * Creates the salt on the first call only and returns the same array afterwards, just as
     * retrieveIV does.
     */
    @Synchronized
    fun retrieveSalt(): ByteArray {
        if (salt == null) {
            salt = generateRandom(SALT_SIZE)
        }
        return salt!!
    }

    /**
     * Gives the same cipher part as encryptText for the same instance and inputs, but leaves out
     * the IV and salt. decryptText then falls back to the instance's own pair, so the reader must
     * hold the same IV and salt.
     */
    @Synchronized
    fun encryptTextWithoutMeta(pwd: String, data: String): String {
        // 암호화할 내용이 없으면 패스
        if (data.isEmpty()) return ""

        val dataBytes = data.toByteArray(Charsets.UTF_8)
        val ivBytes = retrieveIV()
        val saltBytes = retrieveSalt()
        val secureKey = deriveSecureKey(pwd, saltBytes)
        val rawEncryptedBytes = encryptRawBytes(dataBytes, secureKey, ivBytes)
        return "]" + Base64.encodeToString(rawEncryptedBytes, Base64.NO_WRAP)
    }

    /**
     * Not synchronized itself, but both methods it calls are. It uses the instance salt and IV and
     * returns bare cipher bytes with no marker or metadata.
     */
    fun encryptRawBytes(pwd: String, data: ByteArray): ByteArray {
        val secureKey = deriveSecureKey(pwd, retrieveSalt())
        return encryptRawBytes(data, secureKey, retrieveIV())
    }

    /**
     * Missing or empty IV and salt fields fall back to this instance's values. Cipher failures
     * surface as RuntimeException from encryptOrDecrypt.
     */
    @Synchronized
    fun decryptText(pwd: String, simpleFormEncryptedTxt: String): String {
        // 암호화된 내용이 없으면 패스
        if (simpleFormEncryptedTxt.isEmpty()) return ""
        // old version 에선 simple encryption 을 사용하도록 한다.
        if (!simpleFormEncryptedTxt.contains("]")) {
            // Text with no "]" is treated as output of LegacySimpleCrypto.encrypt, with pwd as the
            // seed.
            return LegacySimpleCrypto.decrypt(pwd, simpleFormEncryptedTxt)
        }
        // The leading marker leaves an empty first element, so "]D]I]S" splits into ["", "D", "I",
        // "S"] and the cipher text is always at index 1.
        val list = simpleFormEncryptedTxt.split("]".toRegex()).toTypedArray()
        val encryptedBytes = Base64.decode(list[1], Base64.NO_WRAP)
        var ivToUse = retrieveIV()
        val defaultSalt = retrieveSalt()
        // Kotlin's split keeps trailing empty parts, so "]D]" yields an empty third element, and
        // the instance IV stays in use.
        if (list.size >= 3 && "" != list[2]) {
            ivToUse = Base64.decode(list[2], Base64.NO_WRAP)
        }
        val saltToUse =
            if (list.size < 4 || "" == list[3]) defaultSalt else Base64.decode(list[3], Base64.NO_WRAP)
        val secureKey = deriveSecureKey(pwd, saltToUse)
        val decryptedBytes = decryptRawBytes(encryptedBytes, secureKey, ivToUse)
        return String(decryptedBytes, Charsets.UTF_8)
    }

    fun decryptRawBytes(pwd: String, encryptedData: ByteArray): ByteArray {
        val secureKey = deriveSecureKey(pwd, retrieveSalt())
        return decryptRawBytes(encryptedData, secureKey, retrieveIV())
    }

    /**
     * The seed's UTF-8 bytes, cut or zero-padded to 32, are used directly as the AES key, with no
     * salt, IV or derivation. The cipher is requested as plain "AES", which leaves mode and
     * padding to the provider.
     */
    object LegacySimpleCrypto {
        private val keyBytes = byteArrayOf(
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00
        )

        private const val HEX = "0123456789ABCDEF"

        @JvmStatic
        @Throws(
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class
        )
        /**
         * Encrypts, writes the bytes as uppercase hex, then Base64-encodes that text with DEFAULT
         * flags, which insert line breaks. Empty input returns empty.
         */
        fun encrypt(seed: String, cleartext: String): String {
            if (cleartext.isEmpty()) return ""
            val rawKey: SecretKey = getRawKey(seed.toByteArray(Charsets.UTF_8))
            val result = encryptAes(rawKey, cleartext.toByteArray(Charsets.UTF_8))
            val resultText = toHex(result).toByteArray(Charsets.UTF_8)
            return Base64.encodeToString(resultText, Base64.DEFAULT)
        }

        @JvmStatic
        @Throws(
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class
        )
        /**
         * Returns raw cipher bytes without the hex and Base64 layers, so decryptBytes reads its
         * output, not decrypt.
         */
        fun encryptBytes(seed: String, cleartext: ByteArray): ByteArray {
            val rawKey: SecretKey = getRawKey(seed.toByteArray(Charsets.UTF_8))
            return encryptAes(rawKey, cleartext)
        }

        @JvmStatic
        fun decrypt(seed: String, encrypted: String): String {
            if (encrypted.isEmpty()) return ""
            val rawKey: SecretKey = getRawKey(seed.toByteArray(Charsets.UTF_8))
            val encText = String(Base64.decode(encrypted, Base64.DEFAULT), Charsets.UTF_8)
            val enc = toByte(encText)
            val result = decryptAes(rawKey, enc)
            return String(result, Charsets.UTF_8)
        }

        @JvmStatic
        fun decryptBytes(seed: String, encrypted: ByteArray): ByteArray {
            val rawKey: SecretKey = getRawKey(seed.toByteArray(Charsets.UTF_8))
            return decryptAes(rawKey, encrypted)
        }

        @JvmStatic
        private fun getRawKey(seed: ByteArray): SecretKey {
            // copyOf(32) truncates longer seeds and pads shorter ones with zero bytes. For
            // example, a 3-byte seed gives its 3 bytes followed by 29 zeros.
            return SecretKeySpec(seed.copyOf(32), "AES")
        }

        @JvmStatic
        fun toByte(hexString: String): ByteArray {
            val result = ByteArray(hexString.length / 2)
            for (i in result.indices) {
                val index = i * 2
                val n = hexString.substring(index, index + 2).toInt(16)
                result[i] = n.toByte()
            }
            return result
        }

        @JvmStatic
        fun toHex(buf: ByteArray): String {
            val result = java.lang.StringBuffer(2 * buf.size)
            for (element in buf) {
                appendHex(result, element)
            }
            return result.toString()
        }

        @JvmStatic
        fun appendHex(sb: java.lang.StringBuffer, b: Byte) {
            // toInt sign-extends, so the byte 0xAF becomes -81. Shifting right by 4 gives -6, and
            // the mask keeps 10, giving 'A'; -81 masked with 0x0f keeps 15, giving 'F'.
            sb.append(HEX[b.toInt() shr 4 and 0x0f])
            sb.append(HEX[b.toInt() and 0x0f])
        }

        @JvmStatic
        @Throws(
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class
        )
        private fun encryptAes(key: SecretKey, input: ByteArray): ByteArray {
            val cipher: Cipher = Cipher.getInstance("AES")
            // Only the key is passed to init, so decryptAes must request the same bare
            // transformation to read the result.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            return cipher.doFinal(input)
        }

        @JvmStatic
        private fun decryptAes(key: SecretKey, input: ByteArray): ByteArray {
            val cipher: Cipher = Cipher.getInstance("AES")
            cipher.init(Cipher.DECRYPT_MODE, key)
            return cipher.doFinal(input)
        }
    }

    companion object {
        private const val TAG = "SSCrypto"

        private const val SALT_SIZE = 32
        /**
         * Sizes are in bytes; 16 is the AES block size, which CBC requires of the IV.
         */
        private const val IV_SIZE = 16

        @JvmStatic
        private fun computeSimpleHash(input: String, salt: ByteArray): String {
            return try {
                val digest = MessageDigest.getInstance("SHA-256")
                digest.update(input.toByteArray(Charsets.UTF_8))
                digest.update(salt)
                String(digest.digest(), Charsets.UTF_8)
            } catch (e: NoSuchAlgorithmException) {
                input + Base64.encodeToString(salt, Base64.NO_WRAP)
            }
        }

        @JvmStatic
        private fun encryptOrDecrypt(
            data: ByteArray,
            key: SecretKey,
            ivd: ByteArray,
            isEncrypt: Boolean
        ): ByteArray {
            return try {
                // PKCS7 padding rounds up to whole 16-byte blocks and always adds at least one
                // byte, so 5 bytes encrypt to 16 and 16 bytes to 32. Any GeneralSecurityException,
                // including a padding failure on decryption, is rethrown as RuntimeException.
                val cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING")
                cipher.init(
                    if (isEncrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE,
                    key,
                    IvParameterSpec(ivd)
                )
                cipher.doFinal(data)
            } catch (e: GeneralSecurityException) {
                throw RuntimeException("This is unconceivable!", e)
            }
        }

        @JvmStatic
        fun generateRandom(byteSize: Int): ByteArray {
            val retval = ByteArray(byteSize)
            // A new SecureRandom fills the buffer on each call.
            SecureRandom().nextBytes(retval)
            return retval
        }

        @JvmStatic
        fun encryptRawBytes(data: ByteArray, key: SecretKey, ivd: ByteArray): ByteArray {
            return encryptOrDecrypt(data, key, ivd, true)
        }

        @JvmStatic
        fun decryptRawBytes(encryptedData: ByteArray, key: SecretKey, ivd: ByteArray): ByteArray {
            return encryptOrDecrypt(encryptedData, key, ivd, false)
        }
    }
}

/** Byte <-> text codec of the encrypted texts: Base64 on one line, so it never holds the "]" separator. */
internal object BinaryCodec {
    fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
    /**
     * Android's Base64.decode throws IllegalArgumentException on malformed input.
     */
    fun decode(text: String): ByteArray = Base64.decode(text, Base64.NO_WRAP)
}

/** Fits a seed to an AES key length: cut to it, or padded with zeros. */
internal object KeyUtils {
    /**
     * copyOf cuts or extends the seed to size. For example, a 5-byte seed with size 16 gets 11
     * zero bytes appended, the same rule getRawKey applies with 32.
     */
    fun toKeyBytes(seed: ByteArray, size: Int): ByteArray = seed.copyOf(size)
}
