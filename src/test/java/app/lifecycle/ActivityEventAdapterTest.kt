/*
 * Checks that an ActivityEventAdapter subclass overriding only onActivityStopped works as an
 * ActivityEventListener. Both callbacks run on a real MainActivity, and the list filled by the
 * override must hold that activity exactly once.
 */
package app.lifecycle

import android.app.Activity
import app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivityEventAdapterTest {
    @Test
    fun subclassGetsOnlyTheCallbackItOverrides() {
        val stopped = mutableListOf<Activity>()
        val listener: ActivityEventListener = object : ActivityEventAdapter() {
            override fun onActivityStopped(activity: Activity) { stopped += activity }
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Not overridden, so this call must not throw.
        listener.onActivityAvailable(activity)
        listener.onActivityStopped(activity)
        assertEquals(listOf(activity), stopped)
    }
}
