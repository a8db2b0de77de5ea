/*
 * Runs a YOLO segmentation model through TensorFlow Lite on an image file and returns, for each
 * confident object, a box in original-image pixels, its confidence, class id and a 160x160 mask.
 * detect loads the interpreter on first use, decodes the file, fixes EXIF orientation, letterboxes
 * the image into a 640x640 float buffer, runs inference into two output arrays, then maps boxes
 * back through the letterbox scale and padding and builds each mask from prototype coefficients.
 * The interpreter and the cached coordinate-format flag are shared instance state. close releases
 * both, so the next detect reloads the model and detects the format again.
 */
package app.vision

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import android.util.Log
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import kotlin.math.exp
import org.tensorflow.lite.Interpreter

/**
 * YOLO segment detection wrapper using LiteRT (TFLite Runtime).
 *
 * Loads yolo26n-seg.tflite and runs segment inference, outputting real mask data.
 * Supports multi-threading (CPU-only).
 *
 * Model: output0 [1,300,38] (4 bbox + conf + cls + 32 mask coeffs)
 *        output1 [1,160,160,32] proto masks
 * Threads: 4
 */
class YoloSegmentDetector(private val context: Context) {

    companion object {
        private const val TAG = "YoloDetector"
        private const val TFLITE_MODEL_NAME = "yolo26n-seg.tflite"
        /**
         * MASK_SIZE is a quarter of IMAGE_SIZE, which is why 640-space box coordinates are
         * multiplied by 0.25 to index the prototype grid.
         */
        private const val IMAGE_SIZE = 640
        private const val MASK_SIZE = 160
        /**
         * Rows whose confidence (index 4) is below this are skipped, both when detecting the
         * coordinate format and when building results.
         */
        private const val CONFIDENCE_THRESHOLD = 0.25f
        /**
         * Matches the 32 coefficients at row indices 6 to 37 and the last dimension of the
         * prototype tensor.
         */
        private const val NUM_MASK_PROTOS = 32
        private const val NUM_THREADS = 4
    }

    /**
     * Correct image orientation using EXIF metadata.
     *
     * Phone cameras often save photos with EXIF orientation tags instead of
     * physically rotating the pixel data.
     */
    fun correctOrientation(bitmap: Bitmap, imagePath: String): Bitmap {
        try {
            val exif = ExifInterface(imagePath)
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            val matrix = Matrix()
            // 同时处理 EXIF 镜像翻转 (2/4/5/7).
            when (orientation) {
                // ---- 标准旋转 ----
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)          // 6
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)        // 3
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)        // 8
                // ---- 水平镜像 (沿 x 轴翻转) ----
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.preScale(-1f, 1f)  // 2
                // ---- 垂直镜像 (沿 y 轴翻转) ----
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.preScale(1f, -1f)    // 4
                // ---- 镜像 + 旋转 270 ----
                ExifInterface.ORIENTATION_TRANSPOSE -> {                              // 5
                    // postRotate after preScale means the mirror is applied first, then the 270
                    // degree rotation.
                    matrix.postRotate(270f)
                    matrix.preScale(-1f, 1f)
                }
                // ---- 镜像 + 旋转 90 ----
                ExifInterface.ORIENTATION_TRANSVERSE -> {                             // 7
                    matrix.postRotate(90f)
                    matrix.preScale(-1f, 1f)
                }
                else -> return bitmap
            }
            // For 90 or 270 degree cases, width and height swap, so a 4000x3000 bitmap comes out
            // 3000x4000.
            val corrected = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
            )
            // The input is recycled only when a new bitmap was produced, so callers must not reuse
            // the passed bitmap after a real correction.
            if (corrected != bitmap) bitmap.recycle()
            return corrected
        } catch (e: Exception) {
            // Any exception while reading EXIF or transforming falls back to the unmodified
            // bitmap, so detection still runs with the stored orientation.
            Log.w(TAG, "EXIF 旋转处理失败，使用原始方向: ${e.message}")
            return bitmap
        }
    }

    /**
     * Stays null until loadModel succeeds and is set back to null by close.
     */
    private var interpreter: Interpreter? = null

    /**
     * Detect once and return detections with real mask (bbox-cropped prototype image).
     *
     * @param imagePath Path to the image
     * @return List of detection results with bbox + mask
     */
    fun detect(imagePath: String): List<Map<String, Any>> {
        val t0 = System.currentTimeMillis()

        if (interpreter == null) {
            // loadModel rethrows on failure, so detect fails here before any decoding work.
            loadModel()
        }

        val bitmap = BitmapFactory.decodeFile(imagePath)
            ?: throw IllegalArgumentException("无法解码图片: $imagePath")

        // Width and height are taken after correction, so returned boxes refer to the upright
        // image.
        val correctedBitmap = correctOrientation(bitmap, imagePath)
        val width = correctedBitmap.width
        val height = correctedBitmap.height

        val tDecode = System.currentTimeMillis() - t0
        val tLetterboxStart = System.currentTimeMillis()
        val (inputBuffer, scale, padX, padY) = letterbox(correctedBitmap)
        // Safe to recycle here because letterbox has already copied the pixels into its own
        // buffer.
        correctedBitmap.recycle()
        val tLetterbox = System.currentTimeMillis() - tLetterboxStart

        val tInferenceStart = System.currentTimeMillis()
        // One row per candidate: four box values, confidence, class id and 32 mask coefficients.
        val output0 = arrayOf(Array(300) { FloatArray(38) })
        val output1 = arrayOf(Array(MASK_SIZE) { Array(MASK_SIZE) { FloatArray(NUM_MASK_PROTOS) } })

        // Keys are the model's output indices, so 0 must be the detection rows and 1 the prototype
        // masks.
        val outputMap = hashMapOf<Int, Any>(
            0 to output0,
            1 to output1
        )
        interpreter!!.runForMultipleInputsOutputs(arrayOf(inputBuffer), outputMap)
        val tInference = System.currentTimeMillis() - tInferenceStart

        // 推断并缓存坐标格式（归一化 / 像素空间），避免每帧重复扫描
        if (normalizedCoords == null) {
            var hasValidBox = false
            var rawMaxXY = 0f
            for (i in 0 until 300) {
                if (output0[0][i][4] < CONFIDENCE_THRESHOLD) continue
                hasValidBox = true
                rawMaxXY = maxOf(rawMaxXY, maxOf(output0[0][i][2], output0[0][i][3]))
            }
            if (hasValidBox) {
                // 归一化模型输出范围 [0,1], 像素模型输出 0~IMAGE_SIZE
                normalizedCoords = rawMaxXY <= 1.5f
                Log.d(TAG, "坐标格式: ${if (normalizedCoords!!) "归一化(0~1)" else "像素(0~$IMAGE_SIZE)"}")
            }
        }

        // 生成结果 + mask
        val tPostprocStart = System.currentTimeMillis()
        val detections = mutableListOf<Map<String, Any>>()

        for (i in 0 until 300) {
            val conf = output0[0][i][4]
            if (conf < CONFIDENCE_THRESHOLD) continue

            // 输出为 xyxy 格式（模型输入 640 空间）
            val norm = normalizedCoords ?: false
            val boxX1 = if (norm) output0[0][i][0] * IMAGE_SIZE else output0[0][i][0]
            val boxY1 = if (norm) output0[0][i][1] * IMAGE_SIZE else output0[0][i][1]
            val boxX2 = if (norm) output0[0][i][2] * IMAGE_SIZE else output0[0][i][2]
            val boxY2 = if (norm) output0[0][i][3] * IMAGE_SIZE else output0[0][i][3]

            // Undoes the letterbox. For a 4000x3000 image, scale is 0.16 and padY is 80, so a box
            // y1 of 200 maps to (200-80)/0.16 = 750.
            var x1 = (boxX1 - padX) / scale
            var y1 = (boxY1 - padY) / scale
            var x2 = (boxX2 - padX) / scale
            var y2 = (boxY2 - padY) / scale

            // Boxes lying entirely in the gray padding collapse to zero width or height after
            // clamping and are dropped by the next check.
            x1 = x1.coerceIn(0f, width.toFloat())
            y1 = y1.coerceIn(0f, height.toFloat())
            x2 = x2.coerceIn(0f, width.toFloat())
            y2 = y2.coerceIn(0f, height.toFloat())

            if (x2 <= x1 || y2 <= y1) continue

            val maskCoeffs = output0[0][i].copyOfRange(6, 38)

            // Mask indices come from the 640-space box, not the original-image box, e.g. x 200
            // becomes cell 50. The mask therefore stays in letterbox space.
            val maskX1 = (boxX1 * 0.25f).toInt().coerceIn(0, MASK_SIZE - 1)
            val maskY1 = (boxY1 * 0.25f).toInt().coerceIn(0, MASK_SIZE - 1)
            val maskX2 = (boxX2 * 0.25f).toInt().coerceIn(0, MASK_SIZE - 1)
            val maskY2 = (boxY2 * 0.25f).toInt().coerceIn(0, MASK_SIZE - 1)

            // Each detection gets a full 160x160 mask that is zero outside its box.
            val mask = ByteArray(MASK_SIZE * MASK_SIZE)
            for (my in maskY1..maskY2) {
                for (mx in maskX1..maskX2) {
                    var weightedSum = 0f
                    for (p in 0 until NUM_MASK_PROTOS) {
                        // Dot product of this row's 32 coefficients with the prototype vector at
                        // the cell.
                        weightedSum += maskCoeffs[p] * output1[0][my][mx][p]
                    }
                    val logistic = 1f / (1f + exp(-weightedSum))
                    // A weighted sum of 0 gives 0.5, stored as 127. Values above 127 wrap to
                    // negative Kotlin bytes, e.g. 255 becomes -1, so readers must treat the bytes
                    // as unsigned.
                    mask[my * MASK_SIZE + mx] = (logistic.coerceIn(0f, 1f) * 255).toInt().coerceIn(0, 255).toByte()
                }
            }

            // Box values are original-image pixels while the mask is in letterbox space. The
            // returned scale and padding let a consumer relate the two.
            detections.add(
                mapOf(
                    "x1" to x1.toDouble(),
                    "y1" to y1.toDouble(),
                    "x2" to x2.toDouble(),
                    "y2" to y2.toDouble(),
                    "confidence" to conf.toDouble(),
                    "classId" to output0[0][i][5].toInt(),
                    "imgWidth" to width,
                    "imgHeight" to height,
                    "mask" to mask,
                    "maskWidth" to MASK_SIZE,
                    "maskHeight" to MASK_SIZE,
                    "letterboxScale" to scale.toDouble(),
                    "letterboxPadX" to padX.toDouble(),
                    "letterboxPadY" to padY.toDouble()
                )
            )
        }
        val tPostproc = System.currentTimeMillis() - tPostprocStart

        val totalTime = System.currentTimeMillis() - t0
        Log.d(TAG, "seg 检测完成: ${detections.size} 个目标 (decode=${tDecode}ms, letterbox=${tLetterbox}ms, inference=${tInference}ms, mask=${tPostproc}ms, total=${totalTime}ms)")

        return detections
    }

    /**
     * Letterbox resize to IMAGE_SIZE x IMAGE_SIZE.
     *
     * - Gray padding (128,128,128), image centered
     * - Output: RGB floats in [0,1], native byte order
     */
    private fun letterbox(bitmap: Bitmap): LetterboxResult {
        val widthF = bitmap.width.toFloat()
        val heightF = bitmap.height.toFloat()

        val scaleW = IMAGE_SIZE.toFloat() / widthF
        val scaleH = IMAGE_SIZE.toFloat() / heightF
        // The smaller ratio makes the whole image fit: 4000x3000 gives min(0.16, 0.2133) = 0.16.
        val scale = minOf(scaleW, scaleH)

        // Truncation gives 640x480 for that example.
        val newW = (widthF * scale).toInt()
        val newH = (heightF * scale).toInt()

        // Leftover space is split evenly, e.g. padY = (640-480)/2 = 80. It can be fractional, such
        // as 0.5.
        val padX = (IMAGE_SIZE - newW) / 2f
        val padY = (IMAGE_SIZE - newH) / 2f

        val resized = Bitmap.createScaledBitmap(bitmap, newW, newH, true)

        // Create gray background (128,128,128)
        val letterboxBitmap = Bitmap.createBitmap(IMAGE_SIZE, IMAGE_SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(letterboxBitmap)
        canvas.drawColor(Color.rgb(128, 128, 128))
        canvas.drawBitmap(resized, padX, padY, null)

        // createScaledBitmap can return the same instance when the size is unchanged, and the
        // caller's bitmap must not be recycled here.
        if (resized != bitmap) resized.recycle()

        // 640*640 pixels, three float channels, four bytes each: 4,915,200 bytes.
        val size = IMAGE_SIZE * IMAGE_SIZE * 3 * 4
        val buffer = ByteBuffer.allocateDirect(size).apply {
            order(ByteOrder.nativeOrder())
        }

        val pixels = IntArray(IMAGE_SIZE * IMAGE_SIZE)
        letterboxBitmap.getPixels(pixels, 0, IMAGE_SIZE, 0, 0, IMAGE_SIZE, IMAGE_SIZE)
        letterboxBitmap.recycle()

        // Pixels are row-major packed ARGB. Alpha is dropped and the channels are written
        // interleaved as R, G, B per pixel.
        for (pixel in pixels) {
            buffer.putFloat(((pixel shr 16) and 0xFF) / 255f)
            buffer.putFloat(((pixel shr 8) and 0xFF) / 255f)
            buffer.putFloat((pixel and 0xFF) / 255f)
        }

        // The puts advanced the position to the end, so it is reset for the interpreter to read
        // from the start.
        buffer.rewind()
        return LetterboxResult(buffer, scale, padX, padY)
    }

    /**
     * Carries the input buffer plus the scale and padding that detect needs to map boxes back to
     * the image.
     */
    data class LetterboxResult(
        val buffer: ByteBuffer,
        val scale: Float,
        val padX: Float,
        val padY: Float
    )

    /** 缓存：模型输出坐标是否为归一化格式。null=尚未检测 */
    private var normalizedCoords: Boolean? = null

    /**
     * Lazy-load LiteRT interpreter with multi-threading and XNNPACK.
     *
     * XNNPACK accelerates CPU inference via SIMD vectorization,
     * while threads parallelize computation across CPU cores.
     */
    private fun loadModel() {
        // Makes repeated calls no-ops once the interpreter exists.
        if (interpreter != null) return
        try {
            // 多线程 + XNNPACK 加速
            val options = Interpreter.Options().apply {
                setNumThreads(NUM_THREADS)
                setUseXNNPACK(true)
            }
            interpreter = Interpreter(loadModelFile(), options)
            Log.d(TAG, "seg 模型加载成功 ($NUM_THREADS threads)")
        } catch (e: Exception) {
            Log.e(TAG, "seg 模型加载失败: ${e.message}")
            // Rethrown so detect fails. The interpreter stays null, so the next detect tries to
            // load again.
            throw e
        }
    }

    /**
     * Load model from Flutter assets via AssetManager.
     */
    private fun loadModelFile(): MappedByteBuffer {
        val assetPath = "flutter_assets/assets/models/$TFLITE_MODEL_NAME"
        // AssetManager.openFd only works for assets stored uncompressed in the APK.
        val afd = context.assets.openFd(assetPath)
        val fis = FileInputStream(afd.fileDescriptor)
        val channel = fis.channel

        // The model sits inside the APK at startOffset, so only its own byte range is mapped.
        // The mapping stays valid once the stream and descriptor are closed.
        return afd.use {
            // The use blocks close the stream first, then the descriptor, after the mapping is
            // created.
            fis.use { channel.map(FileChannel.MapMode.READ_ONLY, afd.startOffset, afd.declaredLength) }
        }
    }

    /**
     * Release model resources.
     */
    fun close() {
        interpreter?.close()
        interpreter = null
        // Cleared so a reloaded model has its coordinate format detected again.
        normalizedCoords = null
    }
}
