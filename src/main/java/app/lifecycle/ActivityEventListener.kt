package app.lifecycle

import android.app.Activity

/**
 * Receives activity events: when an activity becomes available and when it stops.
 */
interface ActivityEventListener {
    fun onActivityAvailable(activity: Activity)
    fun onActivityStopped(activity: Activity)
}
