/*
 * Enrollment record that EnrollmentStateStore persists and each transport call takes.
 */
package dev.bratevia.agent.gateway

data class EnrollmentState(
    val deviceId: String,
    val credentialId: String,
    val gateway: String,
    val agentVersion: String,
)
