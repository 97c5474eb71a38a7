package dev.bratevia.agent

import android.Manifest
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import dev.bratevia.agent.accessibility.AccessibilityRuntimeRegistry
import dev.bratevia.agent.service.ControlSessionService
import dev.bratevia.agent.service.ControlSessionState
import dev.bratevia.agent.service.ControlSessionState.Phase
import dev.bratevia.agent.ui.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun screenFollowsSessionStateAndButtonsDriveTheService() {
        ControlSessionState.set(ControlSessionState.Snapshot(Phase.STOPPED, "idle"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = screenOf(activity)
        val lines = { (1..3).map { (screen.getChildAt(it) as TextView).text.toString() } }
        assertEquals(listOf("Session: STOPPED (idle)", "Device id: not registered", "Accessibility service: disabled"), lines())

        ControlSessionState.set(ControlSessionState.Snapshot(Phase.ONLINE, "up", "dev-7"))
        val accessibility = connectAccessibility(screen)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(listOf("Session: ONLINE (up)", "Device id: dev-7", "Accessibility service: enabled"), lines())
        accessibility.onDestroy()
        assertFalse(AccessibilityRuntimeRegistry.isAvailable())

        screen.getChildAt(4).performClick()
        val started = shadowOf(activity).nextStartedService
        assertEquals(ControlSessionService::class.java.name, started.component!!.className)
        assertEquals(ControlSessionService.ACTION_START, started.action)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        screen.getChildAt(5).performClick()
        assertEquals(ControlSessionService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
        screen.getChildAt(6).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
