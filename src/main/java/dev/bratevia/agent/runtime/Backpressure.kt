/*
 * Limits concurrent suspending blocks: each waits for a semaphore permit, which is freed when the
 * block ends.
 */
package dev.bratevia.agent.runtime

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class Backpressure(maxParallel: Int) {
    /**
     * A zero or negative maxParallel still yields one permit.
     */
    private val permits = Semaphore(maxParallel.coerceAtLeast(1))

    suspend fun <T> withPermit(block: suspend () -> T): T {
        return permits.withPermit { block() }
    }

    fun availablePermits(): Int = permits.availablePermits
}
