package dev.bratevia.agent.capabilities

/**
 * Outcome of resolving a selector: one node, none, or several.
 */
sealed class SelectorResolution {
    data class Found(val node: UiNodeSnapshot) : SelectorResolution()
    data object NotFound : SelectorResolution()
    data class Ambiguous(val matches: Int) : SelectorResolution()
}
