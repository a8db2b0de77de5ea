package app.lifecycle

import android.app.Activity

/**
 * Convenience empty adapter for [ActivityEventListener].
 *
 * Subclasses override only the callbacks they care about.
 */
open class ActivityEventAdapter : ActivityEventListener {
    /**
     * Both callbacks do nothing, so a subclass may override just one.
     */
    override fun onActivityAvailable(activity: Activity) { /* No-op by default */ }
    override fun onActivityStopped(activity: Activity) { /* No-op by default */ }
}
