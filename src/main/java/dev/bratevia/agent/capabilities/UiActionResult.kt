package dev.bratevia.agent.capabilities

/**
 * Outcome of a UI action; NotFound and Ambiguous mirror selector resolution.
 */
sealed class UiActionResult {
    data object Succeeded : UiActionResult()
    data object NotFound : UiActionResult()
    data class Ambiguous(val matches: Int) : UiActionResult()
    data class Rejected(val code: String) : UiActionResult()
}
