// Stand-in for Flutter's method channels. The messenger is in-process: the caller that plays the
// Dart side sends method calls to the handler registered under a channel name, and finds the
// calls that the platform invokes back in `received`.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)

class BinaryMessenger {
  private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
  val received = mutableListOf<MethodCall>()

  fun send(channel: String, call: MethodCall, result: MethodChannel.Result) =
    handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()

  internal fun register(channel: String, handler: MethodChannel.MethodCallHandler) {
    handlers[channel] = handler
  }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }

  fun setMethodCallHandler(handler: MethodCallHandler) = messenger.register(name, handler)

  fun invokeMethod(method: String, arguments: Any?) {
    messenger.received += MethodCall(method, arguments)
  }
}
