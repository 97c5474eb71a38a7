package dev.bratevia.agent

import android.os.Looper
import android.widget.TextView
import dev.bratevia.agent.service.ControlSessionService
import dev.bratevia.agent.stubs.AndroidKeyStoreStandIn
import dev.bratevia.agent.stubs.GatewayStandIn
import dev.bratevia.agent.ui.MainActivity
import java.net.URI
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * README's start, for -Dseconds: Robolectric plays the host and prints the screen's status lines
 * when they change. Left out of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        AndroidKeyStoreStandIn.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val content = screenOf(activity)
        val mainLooper = shadowOf(Looper.getMainLooper())
        var shown = ""
        fun tick() {
            mainLooper.idleFor(Duration.ofMillis(500))
            val lines = (1..3).joinToString("\n") { (content.getChildAt(it) as TextView).text }
            if (lines != shown) {
                println("$lines\n")
                shown = lines
            }
        }
        GatewayStandIn(URI(activity.getString(R.string.gateway_url)).port).use {
            content.getChildAt(4).performClick()
            val service = Robolectric.buildService(ControlSessionService::class.java, shadowOf(activity).nextStartedService)
                .create().startCommand(0, 1)
            val accessibility = connectAccessibility(content)
            val end = System.currentTimeMillis() + System.getProperty("seconds", "120").toLong() * 1_000
            while (System.currentTimeMillis() < end) {
                tick()
                showWindow(accessibility, content)
                Thread.sleep(500)
            }
            content.getChildAt(5).performClick()
            if (shadowOf(activity).nextStoppedService != null) service.destroy()
            tick()
        }
    }
}
