package dev.bratevia.agent.capabilities

data class UiSelector(
    val path: String? = null,
    val viewId: String? = null,
    val text: String? = null,
    val contentDescription: String? = null,
    val className: String? = null,
) {
    /**
     * Rejects a selector whose fields are all null or blank.
     */
    init {
        require(listOf(path, viewId, text, contentDescription, className)
            .any { !it.isNullOrBlank() }) { "selector must contain at least one criterion" }
    }

    /**
     * Null fields match any node; each non-null field must equal the node's value exactly.
     */
    fun matches(node: UiNodeSnapshot): Boolean = (path == null || node.path == path) &&
        (viewId == null || node.viewId == viewId) &&
        (text == null || node.text == text) &&
        (contentDescription == null || node.contentDescription == contentDescription) &&
        (className == null || node.className == className)
}
