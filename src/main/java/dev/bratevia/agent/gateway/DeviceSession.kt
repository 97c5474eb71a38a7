/*
 * Holds what connecting returns: the session's identifier, token, heartbeat interval, server time
 * and security mode.
 */
package dev.bratevia.agent.gateway

data class DeviceSession(
    val sessionId: String,
    val sessionToken: String,
    val heartbeatIntervalMs: Long,
    val serverTimeMs: Long,
    val securityMode: String,
)
