/*
 * Tests CameraLensDetector's lens labels, both over the "com.chance/camera_lens_detector" channel
 * and by calling detectLensType directly. Cameras are built from Robolectric's shadow
 * characteristics and added to the activity's CameraManager. The first listed focal length picks
 * the label, with 2.5 already counting as wide and 5.5 as telephoto.
 */
package app.vision

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import app.MainActivity
import app.call
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class CameraLensDetectorTest {
    private val channel = "com.chance/camera_lens_detector"
    /**
     * JUnit makes a new instance per test, so each test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun camera(vararg focalLengths: Float) = ShadowCameraCharacteristics.newCameraCharacteristics().also {
        // Every camera gets a capabilities list, since the framework expects one.
        shadowOf(it).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(0))
        if (focalLengths.isNotEmpty()) shadowOf(it).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, focalLengths)
    }

    private fun addCamera(id: String, focalLength: Float) =
        shadowOf(activity.getSystemService(CameraManager::class.java)).addCamera(id, camera(focalLength))

    @Test
    fun getLensTypeClassifiesOneCamera() {
        addCamera("0", 4.3f)
        assertEquals("wide", activity.call(channel, "getLensType", mapOf("cameraName" to "0")))
        // An unregistered id gives "unknown", not an error.
        assertEquals("unknown", activity.call(channel, "getLensType", mapOf("cameraName" to "7")))
        assertEquals("error INVALID_ARGUMENT: cameraName is required", activity.call(channel, "getLensType"))
    }

    @Test
    fun getAllLensTypesMapsEachCamera() {
        addCamera("0", 2.2f)
        addCamera("1", 4.3f)
        addCamera("2", 6.0f)
        assertEquals(
            mapOf("0" to "ultraWide", "1" to "wide", "2" to "telephoto"),
            activity.call(channel, "getAllLensTypes")
        )
        // A misspelled method name is answered not implemented.
        assertEquals("not implemented", activity.call(channel, "getLensTypes"))
    }

    @Test
    fun classifiesByTheFirstFocalLengthWithBoundariesGoingUp() {
        val detector = CameraLensDetector(activity)
        assertEquals("ultraWide", detector.detectLensType(camera(2.49f)))
        assertEquals("wide", detector.detectLensType(camera(2.5f)))
        assertEquals("telephoto", detector.detectLensType(camera(5.5f)))
        // Only the first focal length counts: 2.2 wins over 6.0.
        assertEquals("ultraWide", detector.detectLensType(camera(2.2f, 6.0f)))
        assertEquals("unknown", detector.detectLensType(camera()))
    }
}
