package org.elvefen.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.Window
import android.view.WindowManager
import androidx.annotation.MainThread
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.WeakHashMap
import kotlin.jvm.JvmStatic
import org.thoughtcrime.securesms.util.TextSecurePreferences

/**
 * Centralised manager for [WindowManager.LayoutParams.FLAG_SECURE] on
 * sensitive Activities and Fragments.
 *
 * The flag is set while a Fragment holds protection, or when the
 * screen-security preference is enabled.
 *
 * Usage:
 * - Call [apply] on a sensitive Activity to set the flag from the preference.
 * - Call [protect] on a sensitive Fragment once its view exists — it places the
 *   flag on the parent Activity's window when the view lifecycle is created and
 *   releases the hold only when the view is destroyed.
 */
object SecureScreen {

    // Number of active holds per Window. The flag is applied when the count is > 0
    // and removed when it drops to 0.
    private val holds = WeakHashMap<Window, Int>()

    /**
     * Like [apply], but the flag is acquired when the fragment's view is
     * created and released only when it is destroyed.
     * Must be called on the main thread.
     */
    @JvmStatic
    @MainThread
    fun protect(fragment: Fragment) {
        // Observing the view lifecycle gives one acquire and one release per view. An observer
        // added after the view was created still receives onCreate.
        fragment.viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                fragment.activity?.window?.let { acquire(it) }
            }

            override fun onDestroy(owner: LifecycleOwner) {
                fragment.activity?.window?.let { release(it) }
            }
        })
    }

    /**
     * Applies the secure-screen flag immediately on the given Activity's
     * window according to the current holds and preference. Must be called on
     * the main thread.
     */
    @JvmStatic
    @MainThread
    fun apply(activity: Activity) {
        // No hold is taken here, so the flag only follows the current holds and the preference.
        activity.window?.let { applyTo(it) }
    }

    private fun acquire(window: Window) {
        holds[window] = (holds[window] ?: 0) + 1
        applyTo(window)
    }

    private fun release(window: Window) {
        // A release without a matching acquire removes the entry, so a stored count is never zero
        // or negative.
        val count = (holds[window] ?: 0) - 1
        if (count > 0) holds[window] = count else holds.remove(window)
        applyTo(window)
    }

    // Adds or clears FLAG_SECURE based on the current hold count and on the
    // screen-security preference.
    private fun applyTo(window: Window) {
        // Either a hold or the preference keeps the flag on, so releasing the last hold clears it
        // only when the preference is off.
        val enabled = isHeld(window) || isEnabledGlobally(window)
        val currentlySecure = (window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0
        // Skips touching the window attributes when nothing would change.
        if (enabled == currentlySecure) return // Already in the desired state
        if (enabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    private fun isHeld(window: Window) = (holds[window] ?: 0) > 0

    // Reads the screen-security preference; false when no Activity is found
    private fun isEnabledGlobally(window: Window): Boolean {
        val activity = activityOf(window) ?: return false
        // Needs the Activity as context. A window not backed by an Activity is never secured by
        // the preference.
        return TextSecurePreferences.isScreenSecurityEnabled(activity)
    }

    // Finds the Activity hosting the window by walking the context chain.
    private fun activityOf(window: Window): Activity? {
        var context: Context? = window.context
        // The walk stops at the first context that is not a wrapper and returns null.
        while (context is ContextWrapper) {
            if (context is Activity) return context
            context = context.baseContext
        }
        return null
    }
}
