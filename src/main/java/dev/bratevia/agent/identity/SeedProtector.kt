/*
 * Abstracts encryption of the seed at rest; open must return exactly the bytes that seal received.
 */
package dev.bratevia.agent.identity

interface SeedProtector {
    fun seal(plaintext: ByteArray): ByteArray
    fun open(sealed: ByteArray): ByteArray
}
