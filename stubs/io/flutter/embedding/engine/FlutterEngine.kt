// Stand-in for the Flutter engine: it runs no Dart code, and its messenger is in-process, so a
// caller plays the app's Dart side.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
  val dartExecutor = DartExecutor()
}

class DartExecutor {
  val binaryMessenger = BinaryMessenger()
}
