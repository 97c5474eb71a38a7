@file:JvmName("AndroidDeviceIdentityKt")

package dev.bratevia.agent.identity

/**
 * Masking keeps negative bytes to two digits: -1 becomes "ff", not "ffffffff".
 */
fun ByteArray.toHex(): String = joinToString(separator = "") { byte ->
    "%02x".format(byte.toInt() and 0xff)
}
