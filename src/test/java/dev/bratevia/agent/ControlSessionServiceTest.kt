package dev.bratevia.agent

import android.content.Intent
import dev.bratevia.agent.gateway.AndroidTaskTerminal
import dev.bratevia.agent.gateway.GatewayEndpoint
import dev.bratevia.agent.gateway.GatewayException
import dev.bratevia.agent.gateway.HttpGatewayTransport
import dev.bratevia.agent.identity.AndroidDeviceIdentity
import dev.bratevia.agent.identity.AndroidKeyStoreSeedProtector
import dev.bratevia.agent.runtime.TaskJournal
import dev.bratevia.agent.service.ControlSessionService
import dev.bratevia.agent.service.ControlSessionState
import dev.bratevia.agent.service.ControlSessionState.Phase
import dev.bratevia.agent.stubs.AndroidKeyStoreStandIn
import dev.bratevia.agent.stubs.GatewayStandIn
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ControlSessionServiceTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun keyStore() = AndroidKeyStoreStandIn.install()

    private fun <T : Any> await(what: String, probe: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            probe()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what; state ${ControlSessionState.get()}")
    }

    private fun awaitPhase(phase: Phase) = await(phase.name) { ControlSessionState.get().takeIf { it.phase == phase } }

    @Test
    fun sessionReconnectsEnrollsWaitsForApprovalGoesOnlineAndStops() {
        val service = Robolectric.buildService(ControlSessionService::class.java, Intent(ControlSessionService.ACTION_START))
            .create().startCommand(0, 1)
        awaitPhase(Phase.RECONNECTING)
        GatewayStandIn(8787).use { gateway ->
            val deviceId = awaitPhase(Phase.WAITING_FOR_APPROVAL).deviceId!!
            // A receipt whose report failed before this session is reported at the next connect.
            gateway.queue(JSONObject("""{"device_id":"$deviceId","task_id":"t0","idempotency_key":"k0","capability":"ui.inspect"}"""))
            val receipt = AndroidTaskTerminal.Failed("selector_not_found", "gone").toJson().toString()
            TaskJournal(File(RuntimeEnvironment.getApplication().filesDir, "task-journal")).recordCompleted("t0", "k0", "failed", receipt)
            gateway.approve(deviceId)
            assertEquals(deviceId, awaitPhase(Phase.ONLINE).deviceId)
            val device = await("a heartbeat") {
                gateway.devices().getJSONArray("devices").getJSONObject(0).takeIf { it.getInt("heartbeats") > 0 }
            }
            assertFalse(device.getJSONObject("last_heartbeat").getBoolean("ready"))
            assertEquals("completed", gateway.tasks().getJSONArray("tasks").getJSONObject(0).getString("state"))

            service.destroy()
            assertEquals(Phase.STOPPED, ControlSessionState.get().phase)
        }
    }

    @Test
    fun gatewayRejectsAProofFromAnotherKey() {
        GatewayStandIn(8787).use { gateway ->
            val transport = HttpGatewayTransport(GatewayEndpoint.parse("http://localhost:8787/"))
            val enrolled = AndroidDeviceIdentity.loadOrCreate(File(folder.root, "enrolled"), AndroidKeyStoreSeedProtector())
            val state = transport.requestPendingEnrollment(enrolled, "phone", "1.0")
            gateway.approve(state.deviceId)
            val other = AndroidDeviceIdentity.loadOrCreate(File(folder.root, "other"), AndroidKeyStoreSeedProtector())
            assertEquals(401, assertThrows(GatewayException::class.java) { transport.connect(state, other, "phone") }.statusCode)
            transport.connect(state, enrolled, "phone")
        }
    }

    @Test
    fun endpointAllowsHttpsAndLoopbackHttpOnly() {
        assertEquals("https://gw.example", GatewayEndpoint.parse(" https://gw.example/ ").baseUrl)
        for (loopback in listOf("http://localhost:1", "http://127.8.0.1", "http://[::1]:8787")) GatewayEndpoint.parse(loopback)
        for (bad in listOf("http://gw.example", "http://128.0.0.1", "https://gw.example/v1", "https://u:p@gw.example")) {
            assertThrows(bad, IllegalArgumentException::class.java) { GatewayEndpoint.parse(bad) }
        }
    }
}
