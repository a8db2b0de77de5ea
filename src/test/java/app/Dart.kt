package app

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Sends a call over one of the app's channels as Dart does; the reply is the value, "error CODE: message" or "not implemented". */
fun MainActivity.call(channel: String, method: String, arguments: Map<String, Any>? = null): Any? {
    var reply: Any? = "no reply"
    flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) { reply = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode: $errorMessage" }
        override fun notImplemented() { reply = "not implemented" }
    })
    return reply
}
