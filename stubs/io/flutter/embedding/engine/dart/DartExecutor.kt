// Stand-in for Flutter's DartExecutor (the Flutter embedding isn't served here): it only carries the
// messenger that channels talk over.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
