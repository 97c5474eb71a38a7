package dev.bratevia.agent.gateway

import dev.bratevia.agent.identity.AndroidDeviceIdentity
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * JSON over HTTP; a non-2xx answer throws GatewayException with its status, an unreachable
 * gateway an IOException.
 */
class HttpGatewayTransport(private val endpoint: GatewayEndpoint) : GatewayTransport, AndroidTaskChannel {
    override fun requestPendingEnrollment(
        identity: AndroidDeviceIdentity,
        hostname: String,
        agentVersion: String,
    ): EnrollmentState {
        val body = post(
            "/v1/enrollments",
            JSONObject().put("public_key", identity.publicKeyHex()).put("hostname", hostname)
                .put("agent_version", agentVersion),
        )
        return EnrollmentState(body.getString("device_id"), body.getString("credential_id"), endpoint.baseUrl, agentVersion)
    }

    override fun connect(state: EnrollmentState, identity: AndroidDeviceIdentity, hostname: String): DeviceSession {
        val device = "/v1/devices/${state.deviceId}"
        val nonce = post("$device/challenges", JSONObject().put("credential_id", state.credentialId)).getString("nonce")
        val body = post(
            "$device/sessions",
            JSONObject().put("credential_id", state.credentialId).put("agent_version", state.agentVersion)
                .put("hostname", hostname).put("nonce", nonce)
                .put("proof", identity.signAuthenticationProof(state.deviceId, state.agentVersion, nonce)),
        )
        return DeviceSession(
            body.getString("session_id"),
            body.getString("session_token"),
            body.getLong("heartbeat_interval_ms"),
            body.getLong("server_time_ms"),
            body.getString("security_mode"),
        )
    }

    override fun heartbeat(state: EnrollmentState, session: DeviceSession, status: ExecutionStatus, timestampMs: Long) {
        post(
            session,
            "heartbeat",
            JSONObject().put("ready", status.ready).put("running_tasks", status.runningTasks)
                .put("queued_tasks", status.queuedTasks).put("timestamp_ms", timestampMs),
        )
    }

    override fun pollTasks(state: EnrollmentState, session: DeviceSession, max: Int): List<AndroidTaskOffer> {
        val tasks = post(session, "tasks/poll", JSONObject().put("max", max)).getJSONArray("tasks")
        return (0 until tasks.length()).map { index ->
            val task = tasks.getJSONObject(index)
            AndroidTaskOffer(
                task.getString("task_id"),
                task.getString("idempotency_key"),
                task.getString("capability"),
                task.optJSONObject("arguments") ?: JSONObject(),
            )
        }
    }

    override fun acceptTask(state: EnrollmentState, session: DeviceSession, taskId: String) {
        post(session, "tasks/$taskId/accept", JSONObject())
    }

    override fun completeTask(state: EnrollmentState, session: DeviceSession, taskId: String, terminal: AndroidTaskTerminal) {
        post(session, "tasks/$taskId/complete", JSONObject().put("terminal", terminal.toJson()))
    }

    override fun rejectTask(
        state: EnrollmentState,
        session: DeviceSession,
        taskId: String,
        code: String,
        message: String,
        retryable: Boolean,
    ) {
        post(session, "tasks/$taskId/reject", JSONObject().put("code", code).put("message", message).put("retryable", retryable))
    }

    private fun post(session: DeviceSession, path: String, body: JSONObject) =
        post("/v1/sessions/${session.sessionId}/$path", body, session.sessionToken)

    private fun post(path: String, body: JSONObject, token: String? = null): JSONObject {
        val connection = URL(endpoint.baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 5_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Content-Type", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val status = connection.responseCode
            val ok = status in 200..299
            val text = (if (ok) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (!ok) throw GatewayException(status, "gateway answered $status for $path: $text")
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }
}
