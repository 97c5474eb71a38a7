/*
 * Holds one process-wide snapshot of the control session's phase, detail text and optional device
 * id, replaced whole and read atomically from any thread.
 */
package dev.bratevia.agent.service

import java.util.concurrent.atomic.AtomicReference

object ControlSessionState {
    enum class Phase {
        STOPPED,
        STARTING,
        WAITING_FOR_APPROVAL,
        ONLINE,
        RECONNECTING,
        ERROR,
    }

    data class Snapshot(
        val phase: Phase,
        val detail: String,
        val deviceId: String? = null,
    )

    /**
     * Starts as STOPPED so readers get a valid snapshot before any set call.
     */
    private val current = AtomicReference(Snapshot(Phase.STOPPED, "Control session is stopped"))

    fun set(snapshot: Snapshot) {
        current.set(snapshot)
    }

    fun get(): Snapshot = current.get()
}
