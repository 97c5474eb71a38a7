/*
 * Shows one screen that polls the shared session snapshot and accessibility availability every 500
 * ms while visible, with buttons to start or stop the foreground control service and to open
 * accessibility settings. Polling runs on a main-thread handler, starts in onResume and is removed
 * in onPause. The layout is built in code with density-scaled spacing.
 */
package dev.bratevia.agent.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import dev.bratevia.agent.R
import dev.bratevia.agent.accessibility.AccessibilityRuntimeRegistry
import dev.bratevia.agent.service.ControlSessionService
import dev.bratevia.agent.service.ControlSessionState

class MainActivity : Activity() {
    companion object { private const val NOTIFICATION_REQUEST = 31010 }
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var statusView: TextView
    private lateinit var deviceView: TextView
    private lateinit var accessibilityView: TextView
    /**
     * Re-posts itself after each render, so once posted it repeats every 500 ms until removed from
     * the handler.
     */
    private val refresh = object : Runnable {
        override fun run() { renderStatus(); handler.postDelayed(this, 500L) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.app_name)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(32), dp(24), dp(32))
        }
        content.addView(TextView(this).apply { text = getString(R.string.control_intro); textSize = 18f }, matchWidth())
        statusView = TextView(this).apply { textSize = 16f }
        deviceView = TextView(this)
        accessibilityView = TextView(this)
        content.addView(statusView, spaced()); content.addView(deviceView, spaced()); content.addView(accessibilityView, spaced())
        content.addView(Button(this).apply { text = getString(R.string.start_control_session); setOnClickListener { startControlSession() } }, spaced())
        content.addView(Button(this).apply { text = getString(R.string.stop_control_session); setOnClickListener { stopService(Intent(this@MainActivity, ControlSessionService::class.java)); renderStatus() } }, spaced())
        content.addView(Button(this).apply { text = getString(R.string.open_accessibility_settings); setOnClickListener { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) } }, spaced())
        setContentView(content)
    }

    /**
     * Removing first keeps repeated resumes from queuing a second refresh loop; post runs the
     * first render at once.
     */
    override fun onResume() { super.onResume(); handler.removeCallbacks(refresh); handler.post(refresh) }
    override fun onPause() { handler.removeCallbacks(refresh); super.onPause() }

    private fun startControlSession() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_REQUEST)
        // requestPermissions does not block, so the service is started at once whatever the user
        // later decides.
        startForegroundService(Intent(this, ControlSessionService::class.java).setAction(ControlSessionService.ACTION_START))
        // Shows the snapshot as it stands now; the next 500 ms poll picks up any change the
        // service makes.
        renderStatus()
    }
    private fun renderStatus() {
        val snapshot = ControlSessionState.get()
        statusView.text = getString(R.string.control_status, snapshot.phase.name, snapshot.detail)
        // A null deviceId, as in the initial stopped snapshot, shows the not-registered text.
        deviceView.text = getString(R.string.device_id_status, snapshot.deviceId ?: getString(R.string.not_registered))
        accessibilityView.text = getString(R.string.accessibility_status, if (AccessibilityRuntimeRegistry.isAvailable()) getString(R.string.enabled) else getString(R.string.disabled))
    }
    private fun matchWidth() = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    /**
     * Every widget after the intro gets full width and a 16 dp top gap.
     */
    private fun spaced() = matchWidth().apply { topMargin = dp(16) }
    /**
     * Converts dp to pixels by display density, truncating; for example 24 dp at density 2.75
     * gives 66 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
