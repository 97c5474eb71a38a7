package dev.bratevia.agent.accessibility

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

class AgentAccessibilityService : AccessibilityService() {
    public override fun onServiceConnected() {
        super.onServiceConnected()
        AccessibilityRuntimeRegistry.register(this)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    override fun onUnbind(intent: Intent?): Boolean {
        AccessibilityRuntimeRegistry.unregister(this)
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        AccessibilityRuntimeRegistry.unregister(this)
        super.onDestroy()
    }
}
