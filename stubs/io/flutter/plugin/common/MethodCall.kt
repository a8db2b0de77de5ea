// Stand-in for Flutter's MethodCall (the Flutter embedding isn't served here): a method name and its
// arguments, as Dart sends them.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
