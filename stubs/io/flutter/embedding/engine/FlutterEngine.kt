// Stand-in for Flutter's FlutterEngine (the Flutter embedding isn't served here): no Dart VM, only
// the executor whose messenger joins channels to the Dart side.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}
