/*
 * Polls a batch of Android task offers and settles each one against a local journal, so a task
 * with a given id and idempotency key runs at most once. For each offer, runOnce either executes
 * it, replays a stored terminal receipt, or rejects it as a conflict. Journal entries outlive
 * execution until the channel confirms completion.
 */
package dev.bratevia.agent.gateway

import dev.bratevia.agent.runtime.TaskJournal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidTaskPump(
    private val channel: AndroidTaskChannel,
    private val executor: AndroidTaskExecution,
    private val journal: TaskJournal,
    private val maxBatch: Int = 8
) {
    suspend fun runOnce(state: EnrollmentState, session: DeviceSession): Int {
        // The batch size is clamped, so a maxBatch of 0 requests 1 offer and a maxBatch of 100
        // requests 64.
        val offers = withContext(Dispatchers.IO) { channel.pollTasks(state, session, maxBatch.coerceIn(1, 64)) }
        var handled = 0
        for (offer in offers) {
            when (journal.lookup(offer.taskId, offer.idempotencyKey)) {
                TaskJournal.Lookup.COMPLETED -> replayReceiptOnly(state, session, offer)
                TaskJournal.Lookup.CONFLICT -> withContext(Dispatchers.IO) {
                    channel.rejectTask(
                        state,
                        session,
                        offer.taskId,
                        "idempotency_conflict",
                        "Android task id conflicts with a completed local task",
                        retryable = false
                    )
                }
                TaskJournal.Lookup.NOT_FOUND -> executeExactlyOnce(state, session, offer)
            }
            // Executed, replayed and rejected offers are all counted, so the return equals
            // offers.size unless a call throws.
            handled++
        }
        return handled
    }

    private suspend fun executeExactlyOnce(
        state: EnrollmentState,
        session: DeviceSession,
        offer: AndroidTaskOffer
    ) {
        withContext(Dispatchers.IO) { channel.acceptTask(state, session, offer.taskId) }
        val terminal = executor.execute(offer)
        // The result is recorded before completeTask, so if that call fails, the entry stays
        // COMPLETED and the next poll replays the receipt instead of running the task again.
        journal.recordCompleted(
            offer.taskId,
            offer.idempotencyKey,
            statusName(terminal),
            terminal.toJson().toString()
        )
        withContext(Dispatchers.IO) { channel.completeTask(state, session, offer.taskId, terminal) }
        journal.remove(offer.taskId)
    }

    private suspend fun replayReceiptOnly(
        state: EnrollmentState,
        session: DeviceSession,
        offer: AndroidTaskOffer
    ) {
        // A COMPLETED lookup implies that a stored record exists; if it is absent, checkNotNull
        // throws IllegalStateException.
        val previous = checkNotNull(journal.read(offer.taskId)) {
            "completed Android journal record disappeared"
        }
        val encoded = previous.terminalReceipt
        if (encoded == null) {
            withContext(Dispatchers.IO) {
                channel.rejectTask(
                    state,
                    session,
                    offer.taskId,
                    "terminal_receipt_missing",
                    "Android task was completed by an older Agent but has no replayable receipt",
                    retryable = false
                )
            }
            return
        }
        val terminal = AndroidTaskTerminal.fromJson(encoded)
        withContext(Dispatchers.IO) {
            // The replay sends accept and then complete, in the same order as a fresh execution.
            channel.acceptTask(state, session, offer.taskId)
            channel.completeTask(state, session, offer.taskId, terminal)
        }
        journal.remove(offer.taskId)
    }
}
