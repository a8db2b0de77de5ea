// Stand-in for Flutter's BinaryMessenger (the Flutter embedding isn't served here): it holds each
// channel's handler, and send() is how the Dart side calls a method and gets the reply.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        val handler = handlers[channel] ?: return reply.notImplemented()
        handler.onMethodCall(call, reply)
    }
}
