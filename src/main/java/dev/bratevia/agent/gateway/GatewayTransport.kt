/*
 * Contract for calls to the gateway. requestPendingEnrollment yields an EnrollmentState, connect
 * turns that state into a DeviceSession, and heartbeat reports an ExecutionStatus within that
 * session, stamped by default with the current wall-clock time.
 */
package dev.bratevia.agent.gateway

import dev.bratevia.agent.identity.AndroidDeviceIdentity

interface GatewayTransport {
    fun requestPendingEnrollment(
        identity: AndroidDeviceIdentity,
        hostname: String,
        agentVersion: String,
    ): EnrollmentState

    fun connect(
        state: EnrollmentState,
        identity: AndroidDeviceIdentity,
        hostname: String,
    ): DeviceSession

    fun heartbeat(
        state: EnrollmentState,
        session: DeviceSession,
        status: ExecutionStatus,
        timestampMs: Long = System.currentTimeMillis(),
    )
}
