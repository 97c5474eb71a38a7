// Stand-in for the gateway (a server that commands devices): in memory, on loopback. It enrolls
// devices, verifies each session's Ed25519 proof against the enrolled key, uses every nonce once,
// checks bearer tokens, queues tasks per device and keeps their terminals. The /admin routes are
// the operator's side: approve a device, queue a task, list devices and tasks.
package dev.bratevia.agent.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import dev.bratevia.agent.identity.AndroidDeviceIdentity
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.util.encoders.Hex
import org.json.JSONArray
import org.json.JSONObject

class GatewayStandIn(port: Int, private val heartbeatIntervalMs: Long = 1_000) : AutoCloseable {
    private class Failure(val status: Int, message: String) : RuntimeException(message)
    private class Device(val id: String, val credentialId: String, val publicKey: ByteArray, val hostname: String) {
        var approved = false
        var heartbeats = 0
        var lastHeartbeat: JSONObject? = null
        val nonces = mutableSetOf<String>()
    }
    private class Session(val device: Device, val token: String)
    private class Request(val args: List<String>, val body: JSONObject, val authorization: String?)

    private val random = SecureRandom()
    private val devices = LinkedHashMap<String, Device>()
    private val sessions = HashMap<String, Session>()
    private val tasks = LinkedHashMap<String, JSONObject>()
    private val routes: List<Pair<Regex, (Request) -> JSONObject>> = listOf(
        Regex("POST /v1/enrollments") to ::enroll,
        Regex("POST /v1/devices/([^/]+)/challenges") to ::challenge,
        Regex("POST /v1/devices/([^/]+)/sessions") to ::openSession,
        Regex("POST /v1/sessions/([^/]+)/heartbeat") to ::heartbeat,
        Regex("POST /v1/sessions/([^/]+)/tasks/poll") to ::poll,
        Regex("POST /v1/sessions/([^/]+)/tasks/([^/]+)/(accept|complete|reject)") to ::report,
        Regex("POST /admin/devices/([^/]+)/approve") to { request -> approve(request.args[0]) },
        Regex("POST /admin/tasks") to { request -> queue(request.body) },
        Regex("GET /admin/tasks") to { _ -> tasks() },
        Regex("GET /admin/devices") to { _ -> devices() },
    )
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/", ::handle)
        start()
    }

    @Synchronized
    fun approve(deviceId: String): JSONObject = JSONObject().put("device_id", deviceId).put("approved", true)
        .also { device(deviceId).approved = true }

    /**
     * A task id queued again replaces the earlier task and is offered again.
     */
    @Synchronized
    fun queue(task: JSONObject): JSONObject = JSONObject(task.toString()).put("state", "queued").also {
        device(task.getString("device_id"))
        tasks[task.getString("task_id")] = it
    }

    @Synchronized
    fun tasks() = JSONObject().put("tasks", JSONArray(tasks.values))

    @Synchronized
    fun devices() = JSONObject().put("devices", JSONArray(devices.values.map { device ->
        JSONObject().put("device_id", device.id).put("hostname", device.hostname).put("approved", device.approved)
            .put("heartbeats", device.heartbeats).put("last_heartbeat", device.lastHeartbeat)
    }))

    override fun close() = server.stop(0)

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val (status, answer) = try {
            val route = "${exchange.requestMethod} ${exchange.requestURI.path.trimEnd('/')}"
            val text = exchange.requestBody.bufferedReader().use { it.readText() }
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val authorization = exchange.requestHeaders.getFirst("Authorization")
            200 to routes.firstNotNullOfOrNull { (pattern, action) ->
                pattern.matchEntire(route)?.let { action(Request(it.groupValues.drop(1), body, authorization)) }
            }.let { it ?: throw Failure(404, "no route for $route") }
        } catch (e: Failure) {
            e.status to JSONObject().put("error", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("error", e.toString())
        }
        val bytes = answer.toString(2).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun enroll(request: Request): JSONObject {
        val publicKey = Hex.decode(request.body.getString("public_key"))
        val device = Device("dev-${devices.size + 1}", token(), publicKey, request.body.getString("hostname"))
        devices[device.id] = device
        return JSONObject().put("device_id", device.id).put("credential_id", device.credentialId)
    }

    private fun challenge(request: Request): JSONObject {
        val nonce = token()
        enrolled(request).nonces += nonce
        return JSONObject().put("nonce", nonce)
    }

    /**
     * The proof is checked before approval, so an unproven caller learns nothing of it.
     */
    private fun openSession(request: Request): JSONObject {
        val device = enrolled(request)
        val nonce = request.body.getString("nonce")
        if (!device.nonces.remove(nonce)) throw Failure(401, "unknown or used nonce")
        val transcript = AndroidDeviceIdentity.authenticationTranscript(device.id, request.body.getString("agent_version"), nonce)
            .encodeToByteArray()
        val verifier = Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(device.publicKey, 0)) }
        verifier.update(transcript, 0, transcript.size)
        if (!verifier.verifySignature(Hex.decode(request.body.getString("proof")))) throw Failure(401, "proof does not verify")
        if (!device.approved) throw Failure(403, "device ${device.id} is waiting for approval")
        val sessionId = token()
        val session = Session(device, token())
        sessions[sessionId] = session
        return JSONObject().put("session_id", sessionId).put("session_token", session.token)
            .put("heartbeat_interval_ms", heartbeatIntervalMs).put("server_time_ms", System.currentTimeMillis())
            .put("security_mode", "ed25519")
    }

    private fun heartbeat(request: Request): JSONObject {
        val device = session(request).device
        device.heartbeats++
        device.lastHeartbeat = request.body
        return JSONObject()
    }

    private fun poll(request: Request): JSONObject {
        val device = session(request).device
        val offered = tasks.values.filter { it.getString("device_id") == device.id && it.getString("state") == "queued" }
            .take(request.body.optInt("max", 1))
        return JSONObject().put("tasks", JSONArray(offered.onEach { it.put("state", "offered") }))
    }

    private fun report(request: Request): JSONObject {
        val device = session(request).device
        val task = tasks[request.args[1]]?.takeIf { it.getString("device_id") == device.id }
            ?: throw Failure(404, "no task ${request.args[1]} for ${device.id}")
        when (request.args[2]) {
            "accept" -> task.put("state", "accepted")
            "complete" -> task.put("state", "completed").put("terminal", request.body.getJSONObject("terminal"))
            else -> task.put("state", "rejected").put("rejection", request.body)
        }
        return JSONObject().put("task_id", request.args[1]).put("state", task.getString("state"))
    }

    private fun enrolled(request: Request): Device = device(request.args[0]).also {
        if (it.credentialId != request.body.optString("credential_id")) throw Failure(401, "wrong credential")
    }

    private fun device(id: String) = devices[id] ?: throw Failure(404, "unknown device $id")

    private fun session(request: Request): Session {
        val session = sessions[request.args[0]] ?: throw Failure(404, "unknown session")
        if (request.authorization != "Bearer ${session.token}") throw Failure(401, "bad bearer token")
        return session
    }

    private fun token() = Hex.toHexString(ByteArray(16).also(random::nextBytes))
}
