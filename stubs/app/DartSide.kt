// The Dart side of the start command (no Dart runs here): starts MainActivity under Robolectric,
// adds the cameras given on the command line to Robolectric's CameraManager, sends the calls given
// on the command line over the app's channels and prints each reply.
//
// Arguments: --camera ID[=FOCAL_MM] ...  --call CHANNEL METHOD [KEY=VALUE]... ...
package app

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE as BACKWARD_COMPATIBLE
import android.hardware.camera2.CameraManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class DartSide {

    @Test
    fun play() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        val cameras = shadowOf(activity.getSystemService(CameraManager::class.java))
        val args = System.getProperty(ARGS)!!.split('\n')
        var i = 0
        while (i < args.size) {
            val name = args[i++]
            val rest = args.drop(i).takeWhile { !it.startsWith("--") }
            i += rest.size
            when (name) {
                "--camera" -> {
                    val (id, focal) = (rest[0] + "=").split('=')
                    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
                    // Every real camera lists its capabilities; the framework insists on them.
                    shadowOf(characteristics).set(
                        CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(BACKWARD_COMPATIBLE)
                    )
                    if (focal.isNotEmpty()) shadowOf(characteristics).set(
                        CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(focal.toFloat())
                    )
                    cameras.addCamera(id, characteristics)
                }
                "--call" -> {
                    val arguments = rest.drop(2).associate { it.substringBefore('=') to it.substringAfter('=') }
                    messenger.send(rest[0], MethodCall(rest[1], arguments), printer("${rest[1]} $arguments"))
                }
                else -> println("unknown argument $name")
            }
        }
    }

    private fun printer(what: String) = object : MethodChannel.Result {
        override fun success(result: Any?) = println("$what -> ${shown(result)}")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            println("$what -> error $errorCode: $errorMessage")
        override fun notImplemented() = println("$what -> not implemented")
    }

    /** A detection's mask is shown by its size and its count of non-zero cells, not its bytes. */
    private fun shown(value: Any?): Any? = when (value) {
        is List<*> -> value.joinToString("") { "\n  ${shown(it)}" }
        is Map<*, *> -> value.mapValues { (_, v) ->
            if (v is ByteArray) "${v.size} cells, ${v.count { it != 0.toByte() }} non-zero" else v
        }
        else -> value
    }

    companion object {
        private const val ARGS = "dartSide.args"

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty(ARGS, args.joinToString("\n"))
            val result = JUnitCore.runClasses(DartSide::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
