package dev.bratevia.agent.accessibility

import android.accessibilityservice.AccessibilityService
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds the connected accessibility service; null while it is disabled.
 */
object AccessibilityRuntimeRegistry {
    private val current = AtomicReference<AccessibilityService?>(null)

    fun register(service: AccessibilityService) = current.set(service)

    /**
     * Leaves a newer registration in place.
     */
    fun unregister(service: AccessibilityService) {
        current.compareAndSet(service, null)
    }

    fun service(): AccessibilityService? = current.get()

    fun isAvailable(): Boolean = current.get() != null
}
