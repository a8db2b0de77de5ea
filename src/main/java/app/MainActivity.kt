/*
 * Wires two native detectors into the Flutter engine as it is configured. The lens detector
 * attaches itself, and one segment detector answers "detect" and "close" on its own channel:
 * "detect" takes an image path and replies with its result or a DETECT_FAILED error. Other methods
 * reply not implemented.
 */
package app

import app.vision.CameraLensDetector
import app.vision.YoloSegmentDetector
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * The app's start: joins the lens detector and the segment detector to Dart.
 */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        CameraLensDetector(this).attachToEngine(flutterEngine)

        val detector = YoloSegmentDetector(this)
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.chance/yolo_segment_detector"
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "detect" -> try {
                    // A missing imagePath throws at !! inside the try, so that call also replies
                    // DETECT_FAILED.
                    result.success(detector.detect(call.argument<String>("imagePath")!!))
                } catch (e: Exception) {
                    result.error("DETECT_FAILED", e.message, null)
                }
                "close" -> {
                    detector.close()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }
}
