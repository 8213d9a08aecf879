// Stand-in for Flutter's FlutterEngine (the Flutter engine is the host program and is not rebuilt):
// it holds the DartExecutor that plays the Dart side.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
