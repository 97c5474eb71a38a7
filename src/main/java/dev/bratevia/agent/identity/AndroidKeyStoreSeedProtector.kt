/*
 * Implements SeedProtector with an AES-256 GCM key held in Android Keystore under an alias. seal
 * creates the key on first use, lets the cipher choose the IV, and prefixes a version byte and the
 * IV length. open parses that layout, checks its bounds, then decrypts with a 128-bit tag, which
 * fails on altered bytes. open only loads the key and never creates one, so a missing key is an
 * error rather than a fresh key that could not decrypt older data.
 */
package dev.bratevia.agent.identity

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.nio.ByteBuffer
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AndroidKeyStoreSeedProtector(
    private val alias: String = DEFAULT_ALIAS,
) : SeedProtector {
    override fun seal(plaintext: ByteArray): ByteArray {
        require(plaintext.isNotEmpty()) { "plaintext must not be empty" }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, loadOrCreateKey())
        val ciphertext = cipher.doFinal(plaintext)
        // No IV is supplied at init, so the cipher generates one; it is read here so that it can
        // be stored.
        val iv = cipher.iv
        // Keeps the length within one byte and within the range open accepts; a 32-byte seed with
        // a 12-byte IV gives 1+1+12+32+16 = 62 bytes.
        require(iv.size in 12..32) { "unexpected GCM IV length" }
        // Layout: format version, IV length, IV, ciphertext with GCM tag.
        return ByteBuffer.allocate(1 + 1 + iv.size + ciphertext.size)
            .put(FORMAT_VERSION)
            .put(iv.size.toByte())
            .put(iv)
            .put(ciphertext)
            .array()
    }

    override fun open(sealed: ByteArray): ByteArray {
        // The minimum is version, length, a 12-byte IV and a 16-byte tag, which is 30 bytes.
        require(sealed.size >= 1 + 1 + 12 + 16) { "sealed identity is truncated" }
        val buffer = ByteBuffer.wrap(sealed)
        require(buffer.get() == FORMAT_VERSION) { "unsupported sealed identity format" }
        // Masking reads the length byte as unsigned.
        val ivLength = buffer.get().toInt() and 0xff
        // More than ivLength+15 bytes must remain, so at least a 16-byte tag follows the IV; for
        // ivLength 12, at least 28 bytes must remain.
        require(ivLength in 12..32 && buffer.remaining() > ivLength + 15) { "sealed identity has invalid GCM payload" }
        val iv = ByteArray(ivLength).also(buffer::get)
        val ciphertext = ByteArray(buffer.remaining()).also(buffer::get)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The 128-bit tag length matches the 16-byte tag that seal appends; doFinal throws if the
        // data or the key does not match.
        cipher.init(Cipher.DECRYPT_MODE, loadKey(), GCMParameterSpec(128, iv))
        return cipher.doFinal(ciphertext)
    }

    private fun loadOrCreateKey(): SecretKey = loadKeyOrNull() ?: KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES,
        ANDROID_KEYSTORE,
    ).apply {
        init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
    }.generateKey()

    private fun loadKey(): SecretKey = loadKeyOrNull() ?: error("AndroidKeyStore wrapping key is missing")

    /**
     * getKey returns null when the alias is absent, and the safe cast also turns a non-secret
     * entry into null, which makes seal create a key.
     */
    private fun loadKeyOrNull(): SecretKey? = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        .getKey(alias, null) as? SecretKey

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val DEFAULT_ALIAS = "bratevia-next-mobile-identity-wrap-v1"
        /**
         * Written as the first byte of sealed data; open rejects any other value.
         */
        private const val FORMAT_VERSION: Byte = 1
    }
}
