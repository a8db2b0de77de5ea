package app.vision

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Camera lens type detector.
 *
 * Queries each camera's characteristics to determine if it is ultra-wide,
 * wide-angle, or telephoto based on focal length.
 *
 * Exposes a MethodChannel to Dart.
 */
class CameraLensDetector(private val context: Context) {

    companion object {
        private const val TAG = "CameraLensDetector"
    }

    private var channel: MethodChannel? = null

    /**
     * Detect lens type for a given camera's characteristics.
     *
     * Classifies by the first available focal length:
     * - ultraWide: < 2.5
     * - wide: < 5.5
     * - telephoto: otherwise
     */
    fun detectLensType(characteristics: CameraCharacteristics): String {
        // Try focal length first
        val availableFocalLengths =
            characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
        // Focal lengths are in millimetres, so the 2.5 and 5.5 thresholds are millimetres too; for
        // example, 4.3 gives "wide".
        if (availableFocalLengths != null && availableFocalLengths.isNotEmpty()) {
            // Only the first listed focal length is used; a lens listing several is classified by
            // that one alone.
            val focalLength = availableFocalLengths.firstOrNull()
            if (focalLength != null) {
                return when {
                    focalLength < 2.5f -> "ultraWide" // ultra-wide
                    focalLength < 5.5f -> "wide" // wide
                    else -> "telephoto" // telephoto
                }
            }
            // A non-empty focal length list never falls through to the multi-lens fallback below.
            return "unknown"
        }

        // Fallback: log capabilities of multi-lens cameras
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val physicalIds = characteristics.physicalCameraIds
            if (physicalIds.isNotEmpty()) {
                // This is a multi-lens camera; check capabilities
                val capabilities =
                    characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                if (capabilities != null) {
                    Log.d(TAG, "Capabilities: ${capabilities.contentToString()}")
                }
            }
        }

        return "unknown"
    }

    /**
     * List all cameras with their detected lens types.
     */
    fun listAllLensTypes(): Map<String, String> {
        val result = mutableMapOf<String, String>()

        try {
            val cameraManager =
                context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

            // A failure on one camera records "unknown" for that ID and moves on to the rest.
            for (cameraId in cameraManager.cameraIdList) {
                try {
                    val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                    val facing = characteristics.get(CameraCharacteristics.LENS_FACING)

                    val lensType = detectLensType(characteristics)
                    val focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)

                    // A null facing value is labelled "external", the same as a real external
                    // lens.
                    Log.d(TAG, "Camera $cameraId: ${when (facing) {
                        CameraCharacteristics.LENS_FACING_BACK -> "back"
                        CameraCharacteristics.LENS_FACING_FRONT -> "front"
                        else -> "external"
                    }}, focalLengths=${focalLengths?.contentToString()}, type=$lensType")

                    result[cameraId] = lensType
                } catch (e: Exception) {
                    Log.e(TAG, "Error processing camera $cameraId", e)
                    result[cameraId] = "unknown"
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting camera list", e)
        }

        return result
    }

    /**
     * Look up a specific camera's lens type by its cameraId string.
     *
     * @param cameraName The camera's ID string (e.g. "0", "1")
     * @return Lens type name: "ultraWide", "wide", "telephoto", or "unknown"
     */
    fun lookupLensType(cameraName: String): String {
        // An unknown ID or any other failure yields "unknown", so Dart never receives an error
        // from this lookup.
        return try {
            val cameraManager =
                context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val characteristics = cameraManager.getCameraCharacteristics(cameraName)
            detectLensType(characteristics)
        } catch (e: Exception) {
            Log.e(TAG, "Error getting lens type for $cameraName", e)
            "unknown"
        }
    }

    fun attachToEngine(flutterEngine: FlutterEngine) {
        // The channel name must match the one the Dart side opens. Calling this again replaces the
        // stored channel.
        channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.chance/camera_lens_detector"
        ).apply {
            setMethodCallHandler { call, result ->
                handleMethodCall(call, result)
            }
        }
    }

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getLensType" -> {
                val cameraName = call.argument<String>("cameraName")
                // A missing cameraName is reported to Dart as INVALID_ARGUMENT instead of being
                // looked up.
                if (cameraName == null) {
                    result.error("INVALID_ARGUMENT", "cameraName is required", null)
                    return
                }
                result.success(lookupLensType(cameraName))
            }
            "getAllLensTypes" -> {
                // The map reaches Dart as a Map of cameraId to lens type name.
                result.success(listAllLensTypes())
            }
            else -> result.notImplemented()
        }
    }
}
