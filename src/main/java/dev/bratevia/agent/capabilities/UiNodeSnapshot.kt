package dev.bratevia.agent.capabilities

/**
 * path, flags and bounds are never null; other fields may be absent.
 */
data class UiNodeSnapshot(
    val path: String,
    val packageName: String?,
    val className: String?,
    val viewId: String?,
    val text: String?,
    val contentDescription: String?,
    val clickable: Boolean,
    val editable: Boolean,
    val enabled: Boolean,
    val bounds: UiBounds,
)
