package com.dorsaza.app.digistatmobile.modules.diary.utils

import android.view.ViewTreeObserver
import androidx.annotation.CallSuper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import keyboard.KeyboardUtils

/**
 * Reports soft keyboard visibility changes of [activity] to [callback] as (visible, height).
 **/

class DRKeyboardListener(
    val activity: AppCompatActivity,
    val callback: (Boolean, Int) -> Unit
) : LifecycleObserver {

    /**
     * Declared before the init block so it exists when registration runs there; it also records
     * the keyboard state at construction, so the first layout pass with no change stays silent.
     */
    private val layoutListener = KeyboardLayoutListener()

    init {
        // Proactive invocation to ensure current keyboard state is set up properly.
        invokeCallback(KeyboardUtils.isKeyboardVisible(activity), KeyboardUtils.keyboardHeight(activity))

        // Register callbacks in listener's constructor to handle lifecycle.
        activity.lifecycle.addObserver(this)
        registerLayoutListener()
    }

    private fun invokeCallback(visible: Boolean, height: Int) {
        if (visible) {
            callback(true, height)
        } else if (!visible) {
            callback(false, height)
        }
    }

    inner class KeyboardLayoutListener : ViewTreeObserver.OnGlobalLayoutListener {
        // Tracks state of the keyboard.
        private var wasKeyboardVisible = KeyboardUtils.isKeyboardVisible(activity)

        override fun onGlobalLayout() {
            val currentState = KeyboardUtils.isKeyboardVisible(activity)
            // Global layout fires on every layout pass, so only a change of visibility reaches the
            // callback.
            if (currentState == wasKeyboardVisible) {
                return
            }

            invokeCallback(currentState, KeyboardUtils.keyboardHeight(activity))
            wasKeyboardVisible = currentState
        }
    }

    private fun registerLayoutListener() {
        // Removing first keeps a single registration when resume and construction both register.
        KeyboardUtils.rootView(activity).viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        KeyboardUtils.rootView(activity).viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    /**
     * Removal works only with the same listener instance that was added, on the same root view's
     * observer.
     */
    private fun unregisterLayoutListener() {
        KeyboardUtils.rootView(activity).viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    @CallSuper
    fun onLifecyclePause() {
        unregisterLayoutListener()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    @CallSuper
    fun onLifecycleResume() {
        registerLayoutListener()
    }
}
