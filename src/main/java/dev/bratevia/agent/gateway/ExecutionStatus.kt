package dev.bratevia.agent.gateway

/**
 * Task counts and readiness reported with each heartbeat.
 */
data class ExecutionStatus(
    val ready: Boolean,
    val runningTasks: Int,
    val queuedTasks: Int,
)
