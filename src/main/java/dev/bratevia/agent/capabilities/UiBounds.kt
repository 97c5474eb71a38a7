package dev.bratevia.agent.capabilities

data class UiBounds(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    /**
     * Float keeps the half on odd sums: left 0, right 5 gives 2.5.
     */
    val centerX: Float get() = (left + right) / 2f
    val centerY: Float get() = (top + bottom) / 2f
}
