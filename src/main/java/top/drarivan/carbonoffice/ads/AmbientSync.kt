/*
 * Counts started activities from the lifecycle callbacks, so isAppForeground can tell whether any
 * activity is currently visible. Only the start and stop callbacks change this state.
 */
package top.drarivan.carbonoffice.ads

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Tracks whether one of the app's activities is started; the Application registers it. */
object AmbientSync : Application.ActivityLifecycleCallbacks {
    @Volatile
    private var startedActivities = 0

    fun isAppForeground(): Boolean = startedActivities > 0

    override fun onActivityStarted(activity: Activity) { startedActivities++ }
    /**
     * Clamped at zero, so an unmatched stop leaves the count at 0 rather than -1, and the app then
     * reads as not in the foreground.
     */
    override fun onActivityStopped(activity: Activity) { startedActivities = (startedActivities - 1).coerceAtLeast(0) }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
