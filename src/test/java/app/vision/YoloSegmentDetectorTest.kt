package app.vision

import android.graphics.Bitmap
import android.graphics.Color
import android.media.ExifInterface
import app.MainActivity
import app.call
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The stand-in model holds two confident boxes, one under the threshold and one in the left padding of a portrait photo. */
@RunWith(RobolectricTestRunner::class)
class YoloSegmentDetectorTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val channel = "com.chance/yolo_segment_detector"
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** A 400x300 bitmap, blue with its top-right pixel red. */
    private fun marked() = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.BLUE)
        setPixel(399, 0, Color.RED)
    }

    /** The marked bitmap saved as a JPEG with the given EXIF orientation. */
    private fun photo(orientation: Int): String {
        val file = folder.newFile()
        file.outputStream().use { marked().compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation")
            saveAttributes()
        }
        return file.path
    }

    /** Indices of the mask cells in columns x1..x2 and rows y1..y2 of the 160x160 grid. */
    private fun cells(x1: Int, y1: Int, x2: Int, y2: Int) = (y1..y2).flatMap { y -> (x1..x2).map { y * 160 + it } }

    @Suppress("UNCHECKED_CAST")
    private fun detect(path: String) = activity.call(channel, "detect", mapOf("imagePath" to path)) as List<Map<String, Any>>

    private fun box(detection: Map<String, Any>) = listOf("x1", "y1", "x2", "y2").map { detection[it] as Double }.toDoubleArray()

    private fun maskCells(detection: Map<String, Any>) =
        (detection["mask"] as ByteArray).withIndex().filter { it.value != 0.toByte() }.map { it.index }

    @Test
    fun detectGivesConfidentBoxesInTheRotatedPhotosPixels() {
        val detections = detect(photo(ExifInterface.ORIENTATION_ROTATE_90))
        assertEquals(listOf(0, 2), detections.map { it["classId"] })
        assertEquals(listOf(300, 400), listOf(detections[0]["imgWidth"], detections[0]["imgHeight"]))
        // Rotated to 300x400: scale 1.6 and 80 of padding left and right; the second box is clipped at the right edge.
        assertArrayEquals(doubleArrayOf(25.0, 62.5, 175.0, 187.5), box(detections[0]), 1e-3)
        assertArrayEquals(doubleArrayOf(262.5, 250.0, 300.0, 375.0), box(detections[1]), 1e-3)
        assertEquals(160 * 160, (detections[0]["mask"] as ByteArray).size)
        // Mask cells follow the model's boxes, a quarter of the 640 letterboxed input.
        assertEquals(cells(30, 25, 90, 75), maskCells(detections[0]))
        assertEquals(cells(125, 100, 150, 150), maskCells(detections[1]))
    }

    @Test
    fun detectOfAFileThatDoesNotDecodeRepliesWithAnError() {
        val reply = activity.call(channel, "detect", mapOf("imagePath" to folder.newFile().path))
        assertTrue(reply.toString(), reply.toString().startsWith("error "))
    }

    @Test
    fun closeFreesTheModelAndTheNextDetectLoadsItAgain() {
        val path = photo(ExifInterface.ORIENTATION_NORMAL)
        val first = detect(path).map { box(it).toList() }
        assertEquals(null, activity.call(channel, "close"))
        assertEquals(first, detect(path).map { box(it).toList() })
    }

    @Test
    fun mirroredOrientationsFlipAboutTheirDiagonals() {
        val detector = YoloSegmentDetector(activity)
        // Transpose: a stored pixel at (x, y) lands at (y, x).
        val transposed = detector.correctOrientation(marked(), photo(ExifInterface.ORIENTATION_TRANSPOSE))
        assertEquals(listOf(300, 400), listOf(transposed.width, transposed.height))
        assertEquals(Color.RED, transposed.getPixel(0, 399))
        // Transverse: (x, y) lands at (299 - y, 399 - x).
        val transversed = detector.correctOrientation(marked(), photo(ExifInterface.ORIENTATION_TRANSVERSE))
        assertEquals(Color.RED, transversed.getPixel(299, 0))
    }
}
