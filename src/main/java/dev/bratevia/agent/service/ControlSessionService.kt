package dev.bratevia.agent.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import dev.bratevia.agent.R
import dev.bratevia.agent.accessibility.AccessibilityRuntimeRegistry
import dev.bratevia.agent.accessibility.AccessibilityTaskExecutor
import dev.bratevia.agent.gateway.AndroidTaskPump
import dev.bratevia.agent.gateway.AndroidTaskTerminal
import dev.bratevia.agent.gateway.EnrollmentStateStore
import dev.bratevia.agent.gateway.ExecutionStatus
import dev.bratevia.agent.gateway.GatewayEndpoint
import dev.bratevia.agent.gateway.GatewayException
import dev.bratevia.agent.gateway.HttpGatewayTransport
import dev.bratevia.agent.identity.AndroidDeviceIdentity
import dev.bratevia.agent.identity.AndroidKeyStoreSeedProtector
import dev.bratevia.agent.runtime.Backpressure
import dev.bratevia.agent.runtime.ExecutionCoordinator
import dev.bratevia.agent.runtime.TaskJournal
import dev.bratevia.agent.service.ControlSessionState.Phase
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Foreground service that runs one control session at a time and publishes its phase to
 * ControlSessionState.
 */
class ControlSessionService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val coordinator = ExecutionCoordinator()
    private var session: Job? = null
    @Volatile
    private var identity: AndroidDeviceIdentity? = null
    @Volatile
    private var deviceId: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_START && session?.isActive != true) {
            val notifications = getSystemService(NotificationManager::class.java)!!
            notifications.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW),
            )
            startForeground(
                NOTIFICATION_ID,
                Notification.Builder(this, CHANNEL_ID).setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle(getString(R.string.app_name)).setOngoing(true).build(),
            )
            ControlSessionState.set(ControlSessionState.Snapshot(Phase.STARTING, "Starting control session"))
            session = scope.launch {
                try {
                    val endpoint = GatewayEndpoint.parse(getString(R.string.gateway_url))
                    val context = coroutineContext
                    coordinator.withProcessFileLock(File(filesDir, "control-session.lock")) {
                        runBlocking(context) { runSession(HttpGatewayTransport(endpoint)) }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    publish(Phase.ERROR, e.message ?: e.toString())
                }
            }
        }
        return START_NOT_STICKY
    }

    private suspend fun runSession(transport: HttpGatewayTransport) {
        val identity = AndroidDeviceIdentity.loadOrCreate(File(filesDir, "identity.sealed"), AndroidKeyStoreSeedProtector())
        this.identity = identity
        val store = EnrollmentStateStore(File(filesDir, "enrollment.properties"))
        val journal = TaskJournal(File(filesDir, "task-journal"))
        val pump = AndroidTaskPump(transport, AccessibilityTaskExecutor(coordinator, Backpressure(1)), journal)
        while (true) {
            try {
                val state = store.load()
                    ?: transport.requestPendingEnrollment(identity, Build.MODEL, AGENT_VERSION).also(store::save)
                deviceId = state.deviceId
                val session = transport.connect(state, identity, Build.MODEL)
                publish(Phase.ONLINE, "Connected to ${state.gateway}")
                // Receipts journaled before an earlier report failed are reported now, as a replay would.
                for (record in journal.listRecoverable()) {
                    transport.completeTask(state, session, record.taskId, AndroidTaskTerminal.fromJson(record.terminalReceipt!!))
                    journal.remove(record.taskId)
                }
                while (true) {
                    val ready = AccessibilityRuntimeRegistry.isAvailable()
                    transport.heartbeat(state, session, ExecutionStatus(ready, coordinator.activeTasks(), 0))
                    pump.runOnce(state, session)
                    delay(session.heartbeatIntervalMs)
                }
            } catch (e: GatewayException) {
                if (e.statusCode == 403) {
                    publish(Phase.WAITING_FOR_APPROVAL, "Waiting for the gateway to approve this device")
                } else {
                    publish(Phase.RECONNECTING, e.message.orEmpty())
                }
            } catch (e: IOException) {
                publish(Phase.RECONNECTING, "Gateway unreachable: ${e.message}")
            }
            delay(RETRY_MS)
        }
    }

    /**
     * Nothing is published once the service is destroyed, so STOPPED stays.
     */
    private fun publish(phase: Phase, detail: String) {
        if (scope.isActive) ControlSessionState.set(ControlSessionState.Snapshot(phase, detail, deviceId))
    }

    override fun onDestroy() {
        scope.cancel()
        identity?.close()
        ControlSessionState.set(ControlSessionState.Snapshot(Phase.STOPPED, "Control session is stopped", deviceId))
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "dev.bratevia.agent.action.START_CONTROL_SESSION"
        const val AGENT_VERSION = "0.1.0"
        private const val CHANNEL_ID = "control_session"
        private const val NOTIFICATION_ID = 1
        private const val RETRY_MS = 1_000L
    }
}
