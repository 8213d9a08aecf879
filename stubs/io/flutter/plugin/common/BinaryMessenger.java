// Stand-in for Flutter's BinaryMessenger (the Flutter engine is the host program and is not rebuilt):
// the link between a MethodChannel on the Android side and the Dart side (see DartExecutor).
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** A channel registers (or, with null, drops) the handler that answers Dart's calls on it. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** The Android side calls a method on the Dart side of a channel. */
    void invokeOnDart(String channel, String method, Object arguments);
}
