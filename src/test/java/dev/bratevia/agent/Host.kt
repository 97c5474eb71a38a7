package dev.bratevia.agent

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import dev.bratevia.agent.accessibility.AgentAccessibilityService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * What Android does: connects the accessibility service, with the view tree as its active window.
 */
fun connectAccessibility(window: View): AgentAccessibilityService =
    Robolectric.setupService(AgentAccessibilityService::class.java).also {
        showWindow(it, window)
        it.onServiceConnected()
    }

fun showWindow(service: AccessibilityService, window: View) = shadowOf(service).setRootInActiveWindow(nodeTree(window))

private fun nodeTree(view: View): AccessibilityNodeInfo = view.createAccessibilityNodeInfo().also { node ->
    if (view is ViewGroup) for (index in 0 until view.childCount) shadowOf(node).addChild(nodeTree(view.getChildAt(index)))
}

/**
 * MainActivity's column: intro, the three status lines, then Start, Stop and accessibility settings.
 */
fun screenOf(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
