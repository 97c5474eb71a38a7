package dev.bratevia.agent

import android.graphics.RectF
import android.view.View
import dev.bratevia.agent.accessibility.AccessibilityRuntimeRegistry
import dev.bratevia.agent.accessibility.AccessibilityTaskExecutor
import dev.bratevia.agent.gateway.AndroidTaskChannel
import dev.bratevia.agent.gateway.AndroidTaskOffer
import dev.bratevia.agent.gateway.AndroidTaskPump
import dev.bratevia.agent.gateway.AndroidTaskTerminal
import dev.bratevia.agent.gateway.DeviceSession
import dev.bratevia.agent.gateway.EnrollmentState
import dev.bratevia.agent.gateway.statusName
import dev.bratevia.agent.runtime.Backpressure
import dev.bratevia.agent.runtime.ExecutionCoordinator
import dev.bratevia.agent.runtime.TaskJournal
import dev.bratevia.agent.ui.MainActivity
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidTaskPumpTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val screen = screenOf(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    private val accessibility = connectAccessibility(screen)
    private val executor = AccessibilityTaskExecutor(ExecutionCoordinator(), Backpressure(1))
    private val state = EnrollmentState("dev-1", "cred", "http://127.0.0.1:8787", "1.0")
    private val session = DeviceSession("s", "token", 1_000, 0, "ed25519")

    /** Offers what the test queues and records what the pump reports. */
    private class Channel : AndroidTaskChannel {
        val offers = mutableListOf<AndroidTaskOffer>()
        val calls = mutableListOf<String>()
        var completeFails = false
        override fun pollTasks(state: EnrollmentState, session: DeviceSession, max: Int) = offers.toList().also { offers.clear() }
        override fun acceptTask(state: EnrollmentState, session: DeviceSession, taskId: String) = record("accept $taskId")
        override fun completeTask(state: EnrollmentState, session: DeviceSession, taskId: String, terminal: AndroidTaskTerminal) =
            if (completeFails) throw IOException("gateway unreachable") else record("complete $taskId ${statusName(terminal)}")
        override fun rejectTask(
            state: EnrollmentState, session: DeviceSession, taskId: String, code: String, message: String, retryable: Boolean,
        ) = record("reject $taskId $code")
        private fun record(call: String) {
            calls += call
        }
    }

    @After
    fun disconnect() = accessibility.onDestroy()

    private fun offer(capability: String, arguments: String, taskId: String = "t", key: String = "k") =
        AndroidTaskOffer(taskId, key, capability, JSONObject(arguments))

    private fun run(offer: AndroidTaskOffer) = runBlocking { executor.execute(offer) }

    private fun failure(terminal: AndroidTaskTerminal) = (terminal as AndroidTaskTerminal.Failed).code

    @Test
    fun tasksRunOnceAndReplayOrRejectFromTheJournal() {
        val channel = Channel()
        val journal = TaskJournal(folder.root)
        val pump = AndroidTaskPump(channel, executor, journal)
        val tap = offer("ui.tap", """{"text":"STOP CONTROL SESSION"}""", "t1", "k1")
        channel.offers += tap
        channel.completeFails = true
        assertThrows(IOException::class.java) { runBlocking { pump.runOnce(state, session) } }
        assertEquals(TaskJournal.Lookup.COMPLETED, journal.lookup("t1", "k1"))

        channel.completeFails = false
        journal.recordCompleted("t2", "k-old", "succeeded", AndroidTaskTerminal.Succeeded(JSONObject()).toJson().toString())
        journal.recordCompleted("t3", "k3", "succeeded")
        channel.offers += listOf(tap, tap.copy(taskId = "t2", idempotencyKey = "k-new"), tap.copy(taskId = "t3", idempotencyKey = "k3"))
        assertEquals(3, runBlocking { pump.runOnce(state, session) })
        assertEquals(1, shadowOf(accessibility).gesturesDispatched.size)
        assertEquals(
            listOf("accept t1", "accept t1", "complete t1 succeeded", "reject t2 idempotency_conflict", "reject t3 terminal_receipt_missing"),
            channel.calls,
        )
        assertEquals(null, journal.read("t1"))
    }

    @Test
    fun inspectWalksTheWindowAndCutsAtMaxNodes() {
        val result = (run(offer("ui.inspect", """{"max_nodes":3}""")) as AndroidTaskTerminal.Succeeded).result
        val nodes = result.getJSONArray("nodes")
        assertEquals(listOf("0", "0/0", "0/1"), (0 until nodes.length()).map { nodes.getJSONObject(it).getString("path") })
        assertEquals(true, result.getBoolean("truncated"))
    }

    @Test
    fun tapResolvesTheSelectorAndGesturesAtTheCentre() {
        val stop = screen.getChildAt(5)
        val tapped = (run(offer("ui.tap", """{"text":"STOP CONTROL SESSION"}""")) as AndroidTaskTerminal.Succeeded).result
        val at = IntArray(2).also(stop::getLocationOnScreen)
        assertEquals(listOf(at[0] + stop.width / 2f, at[1] + stop.height / 2f), listOf(tapped.getDouble("x").toFloat(), tapped.getDouble("y").toFloat()))
        val path = RectF().also { shadowOf(accessibility).gesturesDispatched.single().description().getStroke(0).path.computeBounds(it, true) }
        assertEquals(tapped.getDouble("x").toFloat(), path.left)

        assertEquals("selector_not_found", failure(run(offer("ui.tap", """{"text":"nothing"}"""))))
        assertEquals("selector_ambiguous", failure(run(offer("ui.tap", """{"class_name":"android.widget.Button"}"""))))
        assertEquals("invalid_selector", failure(run(offer("ui.tap", "{}"))))
        assertEquals("unsupported_capability", failure(run(offer("ui.swipe", "{}"))))
        shadowOf(accessibility).setCanDispatchGestures(false)
        assertEquals("gesture_rejected", failure(run(offer("ui.tap", """{"path":"0/5"}"""))))
        stop.isEnabled = false
        showWindow(accessibility, screen)
        assertEquals("node_disabled", failure(run(offer("ui.tap", """{"path":"0/5"}"""))))
        AccessibilityRuntimeRegistry.unregister(accessibility)
        assertEquals("accessibility_unavailable", failure(run(offer("ui.tap", """{"path":"0/5"}"""))))
    }
}
