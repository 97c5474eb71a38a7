package dev.bratevia.agent.accessibility

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.graphics.Path
import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import dev.bratevia.agent.capabilities.SelectorResolution
import dev.bratevia.agent.capabilities.UiActionResult
import dev.bratevia.agent.capabilities.UiBounds
import dev.bratevia.agent.capabilities.UiInspection
import dev.bratevia.agent.capabilities.UiNodeSnapshot
import dev.bratevia.agent.capabilities.UiSelector
import dev.bratevia.agent.gateway.AndroidTaskExecution
import dev.bratevia.agent.gateway.AndroidTaskOffer
import dev.bratevia.agent.gateway.AndroidTaskTerminal
import dev.bratevia.agent.runtime.Backpressure
import dev.bratevia.agent.runtime.ExecutionCoordinator
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs ui.inspect and ui.tap on the registered accessibility service, one task at a time.
 */
class AccessibilityTaskExecutor(
    private val coordinator: ExecutionCoordinator,
    private val backpressure: Backpressure,
) : AndroidTaskExecution {
    override suspend fun execute(offer: AndroidTaskOffer): AndroidTaskTerminal =
        backpressure.withPermit { coordinator.withUiLease(offer.taskId) { run(offer) } }

    private fun run(offer: AndroidTaskOffer): AndroidTaskTerminal {
        val service = AccessibilityRuntimeRegistry.service()
            ?: return AndroidTaskTerminal.Failed("accessibility_unavailable", "the accessibility service is not enabled")
        val arguments = offer.arguments
        return when (offer.capability) {
            "ui.inspect" -> AndroidTaskTerminal.Succeeded(
                inspect(service.rootInActiveWindow, arguments.optInt("max_nodes", Int.MAX_VALUE)).toJson(),
            )
            "ui.tap" -> {
                val selector = try {
                    UiSelector(
                        path = arguments.optString("path", null),
                        viewId = arguments.optString("view_id", null),
                        text = arguments.optString("text", null),
                        contentDescription = arguments.optString("content_description", null),
                        className = arguments.optString("class_name", null),
                    )
                } catch (e: IllegalArgumentException) {
                    return AndroidTaskTerminal.Failed("invalid_selector", e.message.orEmpty())
                }
                val resolution = resolve(inspect(service.rootInActiveWindow, Int.MAX_VALUE).nodes, selector)
                when (val result = tap(service, resolution)) {
                    UiActionResult.Succeeded -> (resolution as SelectorResolution.Found).node.let { node ->
                        AndroidTaskTerminal.Succeeded(
                            JSONObject().put("path", node.path).put("x", node.bounds.centerX).put("y", node.bounds.centerY),
                        )
                    }
                    UiActionResult.NotFound -> AndroidTaskTerminal.Failed("selector_not_found", "no node matches the selector")
                    is UiActionResult.Ambiguous ->
                        AndroidTaskTerminal.Failed("selector_ambiguous", "${result.matches} nodes match the selector")
                    is UiActionResult.Rejected -> AndroidTaskTerminal.Failed(result.code, "the tap was rejected: ${result.code}")
                }
            }
            else -> AndroidTaskTerminal.Failed("unsupported_capability", "unsupported capability: ${offer.capability}")
        }
    }

    /**
     * Depth first from the root, which has path "0"; its second child has "0/1".
     */
    private fun inspect(root: AccessibilityNodeInfo?, maxNodes: Int): UiInspection {
        val nodes = mutableListOf<UiNodeSnapshot>()
        var truncated = false
        fun visit(node: AccessibilityNodeInfo, path: String) {
            if (nodes.size >= maxNodes) {
                truncated = true
                return
            }
            val bounds = Rect().also(node::getBoundsInScreen)
            nodes += UiNodeSnapshot(
                path,
                node.packageName?.toString(),
                node.className?.toString(),
                node.viewIdResourceName,
                node.text?.toString(),
                node.contentDescription?.toString(),
                node.isClickable,
                node.isEditable,
                node.isEnabled,
                UiBounds(bounds.left, bounds.top, bounds.right, bounds.bottom),
            )
            for (index in 0 until node.childCount) node.getChild(index)?.let { visit(it, "$path/$index") }
        }
        root?.let { visit(it, "0") }
        return UiInspection(nodes, truncated)
    }

    private fun resolve(nodes: List<UiNodeSnapshot>, selector: UiSelector): SelectorResolution {
        val matches = nodes.filter(selector::matches)
        return when (matches.size) {
            0 -> SelectorResolution.NotFound
            1 -> SelectorResolution.Found(matches.single())
            else -> SelectorResolution.Ambiguous(matches.size)
        }
    }

    private fun tap(service: AccessibilityService, resolution: SelectorResolution): UiActionResult = when (resolution) {
        SelectorResolution.NotFound -> UiActionResult.NotFound
        is SelectorResolution.Ambiguous -> UiActionResult.Ambiguous(resolution.matches)
        is SelectorResolution.Found -> when {
            !resolution.node.enabled -> UiActionResult.Rejected("node_disabled")
            service.dispatchGesture(tapAt(resolution.node.bounds), null, null) -> UiActionResult.Succeeded
            else -> UiActionResult.Rejected("gesture_rejected")
        }
    }

    private fun tapAt(bounds: UiBounds): GestureDescription {
        val stroke = Path().apply { moveTo(bounds.centerX, bounds.centerY) }
        return GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(stroke, 0L, TAP_DURATION_MS)).build()
    }

    private fun UiInspection.toJson(): JSONObject = JSONObject().put("truncated", truncated).put(
        "nodes",
        JSONArray(nodes.map { node ->
            JSONObject().put("path", node.path).put("package", node.packageName).put("class", node.className)
                .put("view_id", node.viewId).put("text", node.text).put("content_description", node.contentDescription)
                .put("clickable", node.clickable).put("editable", node.editable).put("enabled", node.enabled)
                .put("bounds", JSONArray(listOf(node.bounds.left, node.bounds.top, node.bounds.right, node.bounds.bottom)))
        }),
    )

    private companion object {
        const val TAP_DURATION_MS = 50L
    }
}
