/*
 * Tracks the app's activities through lifecycle callbacks. It keeps a weak reference to the most
 * recently created or resumed activity, a StateFlow of the resumed one, and a count of started
 * activities for foreground checks. register must be called before any of these report anything.
 */
package kr.co.sysavan.sscore

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Follows the app's activities (registered by SSCore.init): the one in front, and whether any
 * is started.
 */
object ActivityTracker : Application.ActivityLifecycleCallbacks {
    private var registered: Application? = null
    /**
     * Weak, so a destroyed activity still held here can be garbage-collected.
     */
    private var current: WeakReference<Activity>? = null
    private var startedCount = 0
    private val activityState = MutableStateFlow<Activity?>(null)

    /** The activity in front (null when none is resumed). */
    @JvmStatic
    val activityFlow: StateFlow<Activity?> get() = activityState

    /** The activity a billing (or any) dialog can be shown on. */
    @JvmStatic
    val activityForBillingDialog: Activity? get() = currentActivity()

    @JvmStatic
    fun register(application: Application) {
        // Registering the same application twice is a no-op. A different application replaces the
        // old registration and resets all state.
        if (registered === application) return
        registered?.unregisterActivityLifecycleCallbacks(this)
        registered = application
        // a new application (process): none of its activities is started yet
        startedCount = 0
        current = null
        activityState.value = null
        application.registerActivityLifecycleCallbacks(this)
    }

    @JvmStatic
    fun currentActivity(): Activity? = current?.get()?.takeUnless { it.isFinishing }

    @JvmStatic
    fun isActivityRunningOnForeground(): Boolean = startedCount > 0

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        current = WeakReference(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
    }

    override fun onActivityResumed(activity: Activity) {
        current = WeakReference(activity)
        activityState.value = activity
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        // Guarded so a stop with no matching start, such as after a reset in register, never makes
        // the count negative.
        if (startedCount > 0) startedCount--
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Only the tracked activity clears the state; destroying an older activity leaves the
        // newer one in place.
        if (current?.get() === activity) {
            current = null
            activityState.value = null
        }
    }
}
