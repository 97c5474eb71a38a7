package dev.bratevia.agent.gateway

/**
 * Runs one accepted task; failures come back as a failed terminal, not as an exception.
 */
interface AndroidTaskExecution {
    suspend fun execute(offer: AndroidTaskOffer): AndroidTaskTerminal
}
