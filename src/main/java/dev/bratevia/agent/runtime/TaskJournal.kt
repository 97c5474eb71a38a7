package dev.bratevia.agent.runtime

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/**
 * Durable, tiny task ledger keyed by task id.
 *
 * The journal records identity/status only. Records are written to a temporary file,
 * synced and atomically moved into place, so they are never rewritten in place.
 */
class TaskJournal(private val dir: File) {

    enum class Lookup { NOT_FOUND, COMPLETED, CONFLICT }

    /** A completed task as stored in the journal. */
    data class Record(
        val taskId: String,
        val idempotencyKey: String,
        val status: String,
        val updatedAtMs: Long,
        val terminalReceipt: String?,
    )

    init {
        dir.mkdirs()
        recoverStaleTemps()
    }

    fun lookup(taskId: String, idempotencyKey: String): Lookup {
        val record = read(taskId) ?: return Lookup.NOT_FOUND
        // A stored task id that differs from the requested one also counts as a conflict.
        return if (record.taskId == taskId && record.idempotencyKey == idempotencyKey) {
            Lookup.COMPLETED
        } else {
            // A stored record with a different identity or key for this task id.
            Lookup.CONFLICT
        }
    }

    /** Returns the stored record for [taskId], if any. */
    fun read(taskId: String): Record? {
        val file = file(taskId)
        if (!file.exists()) return null
        return DataInputStream(FileInputStream(file)).use { input ->
            Record(
                input.readUTF(),
                input.readUTF(),
                input.readUTF(),
                input.readLong(),
                // Records without a receipt end after the timestamp.
                try { input.readUTF().takeIf { it.isNotBlank() } } catch (e: EOFException) { null },
            )
        }
    }

    /**
     * Returns stored records that carry a terminal receipt, oldest first.
     * Records without a receipt and unreadable records are omitted.
     */
    fun listRecoverable(): List<Record> =
        (dir.listFiles { f -> f.name.endsWith(".task") } ?: emptyArray()).mapNotNull { file ->
            runCatching {
                DataInputStream(FileInputStream(file)).use { input ->
                    Record(
                        input.readUTF(),
                        input.readUTF(),
                        input.readUTF(),
                        input.readLong(),
                        try { input.readUTF().takeIf { it.isNotBlank() } } catch (e: EOFException) { null },
                    )
                }
            }.getOrNull()
        }.filter { it.terminalReceipt != null }.sortedBy { it.updatedAtMs }

    fun recordCompleted(taskId: String, idempotencyKey: String, status: String, terminalReceipt: String? = null) {
        val target = file(taskId)
        val temp = File(dir, "${target.name}.next")
        FileOutputStream(temp).use { fos ->
            DataOutputStream(fos).use { out ->
                out.writeUTF(taskId)
                out.writeUTF(idempotencyKey)
                out.writeUTF(status)
                out.writeLong(System.currentTimeMillis())
                // A missing receipt is stored as an empty string, and read() maps blank back to
                // null.
                out.writeUTF(terminalReceipt ?: "")
                out.flush()
                // Syncing before the move means a record that has been moved into place survives a
                // crash with its contents.
                fos.fd.sync()
            }
        }
        // Readers see either the previous record or the complete new one, never a partial write.
        // The temp file shares the directory, so the move is a rename on one filesystem.
        Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    /**
     * Returns false when no record existed.
     */
    fun remove(taskId: String): Boolean = file(taskId).delete()

    private fun recoverStaleTemps() {
        // A leftover .next file comes from an interrupted write; the .task file still holds the
        // prior record.
        dir.listFiles { f -> f.name.endsWith(".next") }?.forEach { it.delete() }
    }

    private fun file(taskId: String): File {
        // Hashing the task id keeps path separators out of the file name.
        val encoded = MessageDigest.getInstance("SHA-256").digest(taskId.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // A 32-byte digest gives 64 hex characters plus ".task".
        return File(dir, "$encoded.task")
    }
}
