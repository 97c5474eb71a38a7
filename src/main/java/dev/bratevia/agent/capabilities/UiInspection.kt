package dev.bratevia.agent.capabilities

/**
 * When truncated is true, nodes may not cover every node inspected.
 */
data class UiInspection(
    val nodes: List<UiNodeSnapshot>,
    val truncated: Boolean,
)
