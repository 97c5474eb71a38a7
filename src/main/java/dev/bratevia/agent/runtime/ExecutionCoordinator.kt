/*
 * Serializes work at two levels: within the process, a lease map rejects duplicate task ids and a
 * mutex runs one UI block at a time; across processes, an exclusive file lock guards a block.
 */
package dev.bratevia.agent.runtime

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ExecutionCoordinator {
    private val uiMutex = Mutex()
    private val taskLeases = ConcurrentHashMap<String, Long>() // taskId → grant_time_ms

    /**
     * Intra-process:同 PID 内 UI automation 单飞锁。
     */
    suspend fun <T> withUiLease(taskId: String, block: suspend () -> T): T {
        // The lease is taken before the mutex wait, so a duplicate taskId fails at once instead of
        // queueing.
        check(acquireLease(taskId)) { "task already executing: $taskId" }
        return try {
            uiMutex.withLock { block() }
        } finally {
            releaseLease(taskId)
        }
    }

    fun acquireLease(taskId: String, nowMs: Long = System.currentTimeMillis()): Boolean {
        // Only the first caller gets null back; later callers get false, and the original grant
        // time stays.
        return taskLeases.putIfAbsent(taskId, nowMs) == null
    }

    fun releaseLease(taskId: String) {
        taskLeases.remove(taskId)
    }

    fun activeTasks(): Int = taskLeases.size

    /**
     * 跨进程:基于文件锁的单实例锁;锁已被其他进程持有时抛出异常。
     */
    fun <T> withProcessFileLock(lockFile: File, block: () -> T): T {
        lockFile.parentFile?.mkdirs()
        // tryLock returns null without waiting when another process holds the lock.
        return RandomAccessFile(lockFile, "rw").channel.use { channel ->
            val lock = channel.tryLock()
                ?: throw IllegalStateException("another agent process owns ${lockFile.name}")
            lock.use {
                block()
            }
        }
    }
}
