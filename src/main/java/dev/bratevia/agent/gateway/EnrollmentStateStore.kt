/*
 * Persists a single EnrollmentState as a Java properties file with four keys. load reads them all
 * back or fails, and save writes them to a temporary sibling file that then replaces the target by
 * rename.
 */
package dev.bratevia.agent.gateway

import java.io.File
import java.util.Properties

class EnrollmentStateStore(private val file: File) {
    fun load(): EnrollmentState? {
        // A missing file means there is no enrollment yet and returns null, but a file that lacks
        // any key throws instead.
        if (!file.isFile) return null
        val properties = Properties()
        file.inputStream().buffered().use(properties::load)
        return EnrollmentState(
            deviceId = properties.requireValue("device_id"),
            credentialId = properties.requireValue("credential_id"),
            gateway = properties.requireValue("gateway"),
            agentVersion = properties.requireValue("agent_version"),
        )
    }

    fun save(state: EnrollmentState) {
        file.parentFile?.mkdirs()
        // Written to a sibling file first, then renamed over the target.
        val temporary = File(file.parentFile, "${file.name}.next")
        val properties = Properties().apply {
            setProperty("device_id", state.deviceId)
            setProperty("credential_id", state.credentialId)
            setProperty("gateway", state.gateway)
            setProperty("agent_version", state.agentVersion)
        }
        temporary.outputStream().buffered().use { properties.store(it, "BrateVia Android enrollment") }
        // When the rename fails, the temporary file is deleted and IllegalStateException is
        // thrown.
        if (!temporary.renameTo(file)) {
            temporary.delete()
            error("failed to persist Android enrollment state")
        }
    }
}

/**
 * Turns an absent key into IllegalArgumentException naming it, so no state is built with a missing
 * field.
 */
private fun Properties.requireValue(key: String): String =
    requireNotNull(getProperty(key)) { "Android enrollment state lacks $key" }
