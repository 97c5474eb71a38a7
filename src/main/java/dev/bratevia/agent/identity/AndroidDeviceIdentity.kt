/*
 * Holds a 32-byte Ed25519 seed in memory so the device can publish its public key and sign a
 * newline-joined authentication transcript. loadOrCreate either unseals an existing file through a
 * SeedProtector, or generates a fresh seed, seals it and writes it through a temporary file and an
 * atomic move. The key and signing methods check the closed flag first, and close zeroes the seed,
 * so those calls fail once the identity is closed. Temporary plaintext buffers are zeroed in
 * finally blocks after the instance has taken its own copy.
 */
package dev.bratevia.agent.identity

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

class AndroidDeviceIdentity private constructor(
    private val seed: ByteArray,
) : AutoCloseable {
    /**
     * Volatile makes a close() on one thread visible to later requireOpen checks on other threads.
     */
    @Volatile
    private var closed = false

    init {
        require(seed.size == PRIVATE_KEY_BYTES) { "Ed25519 private seed must be 32 bytes" }
    }

    fun publicKeyHex(): String {
        requireOpen()
        // The public key is derived from the seed on each call rather than cached; its 32 encoded
        // bytes become 64 hex characters.
        val public = Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().encoded
        return public.toHex()
    }

    fun signAuthenticationProof(deviceId: String, agentVersion: String, nonce: String): String {
        requireOpen()
        require(deviceId.isNotBlank()) { "deviceId must not be blank" }
        require(agentVersion.isNotBlank()) { "agentVersion must not be blank" }
        require(nonce.isNotBlank()) { "nonce must not be blank" }
        // The blank checks above guarantee that no field of the transcript is empty.
        val transcript = authenticationTranscript(deviceId, agentVersion, nonce).encodeToByteArray()
        val signer = Ed25519Signer()
        signer.init(true, Ed25519PrivateKeyParameters(seed, 0))
        signer.update(transcript, 0, transcript.size)
        // An Ed25519 signature is 64 bytes, so the result is 128 hex characters.
        return signer.generateSignature().toHex()
    }

    override fun close() {
        // Repeat calls do nothing; zeroing the seed array in place leaves no usable key behind.
        if (!closed) {
            seed.fill(0)
            closed = true
        }
    }

    private fun requireOpen() {
        check(!closed) { "Android device identity is closed" }
    }

    companion object {
        fun loadOrCreate(
            file: File,
            protector: SeedProtector,
            random: SecureRandom = SecureRandom(),
        ): AndroidDeviceIdentity {
            // Failures from the protector or the size check propagate, so a file that cannot be
            // opened never leads to a new identity replacing it.
            if (file.isFile) {
                val sealed = file.readBytes()
                val plaintext = protector.open(sealed)
                try {
                    require(plaintext.size == PRIVATE_KEY_BYTES) { "invalid protected Ed25519 seed" }
                    // The copy is needed because the finally block zeroes plaintext after the
                    // instance is built.
                    return AndroidDeviceIdentity(plaintext.copyOf())
                } finally {
                    plaintext.fill(0)
                }
            }

            // Creates the directory so that the temporary file in persistAtomically can be written
            // next to the target.
            file.parentFile?.mkdirs()
            val seed = ByteArray(PRIVATE_KEY_BYTES)
            random.nextBytes(seed)
            try {
                val sealed = protector.seal(seed)
                // Rejects a protector that hands back its input unchanged.
                require(!sealed.contentEquals(seed)) { "seed protector returned plaintext identity" }
                // The file is written before the instance is returned; if sealing or writing
                // throws, the seed is zeroed and no identity is returned.
                persistAtomically(file, sealed)
                return AndroidDeviceIdentity(seed.copyOf())
            } finally {
                seed.fill(0)
            }
        }

        /**
         * The signature covers this string UTF-8 encoded, e.g.
         * "bratevia-device-auth-v3\nd1\n1.0\nabc".
         */
        fun authenticationTranscript(deviceId: String, agentVersion: String, nonce: String): String =
            listOf("bratevia-device-auth-v3", deviceId, agentVersion, nonce).joinToString(separator = "\n")

        private const val PRIVATE_KEY_BYTES = 32

        private fun persistAtomically(file: File, body: ByteArray) {
            // For example, "identity.bin" is first written as "identity.bin.next" in the same
            // directory, which keeps the move within one file system as ATOMIC_MOVE requires.
            val temporary = File(file.parentFile, "${file.name}.next")
            temporary.outputStream().use { output ->
                output.write(body)
                output.flush()
                // Forces the bytes to storage before the rename, so a crash cannot leave the final
                // name pointing at unwritten data.
                output.fd.sync()
            }
            // Readers see either the old contents or the new contents, never a partly written
            // file.
            Files.move(
                temporary.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
    }
}

/**
 * Each byte is masked to 0..255 and printed as two lowercase hex digits, e.g. -1 becomes "ff" and
 * 10 becomes "0a".
 */
fun ByteArray.toHex(): String = joinToString(separator = "") { byte ->
    "%02x".format(byte.toInt() and 0xff)
}
