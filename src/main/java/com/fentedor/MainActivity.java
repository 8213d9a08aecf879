/*
 * Flutter entry activity that connects three native bridges to the engine's binary messenger when
 * the engine is configured, and clears them before the engine is cleaned up. FlutterTky and
 * FlutterEl are instances kept in fields, while FlutterXdy is used through static calls.
 */
package com.fentedor;

import androidx.annotation.NonNull;

import com.fentedor.bridge.FlutterTky;
import com.fentedor.bridge.FlutterXdy;
import com.fentedor.bridge.el.FlutterEl;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

/**
 * 启动页：把三个原生通道交给 Flutter 引擎
 */
public class MainActivity extends FlutterActivity {
    private FlutterTky flutterTky;
    private FlutterEl flutterEl;

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        flutterTky = new FlutterTky();
        flutterTky.initTky(this, messenger);
        FlutterXdy.initXdy(this, messenger);
        flutterEl = new FlutterEl();
        flutterEl.initSDK(this, messenger);
    }

    @Override
    public void cleanUpFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        // The bridges are cleared before super tears the engine down. Both fields are null if
        // configureFlutterEngine never ran.
        flutterTky.clear();
        FlutterXdy.clear();
        flutterEl.clear();
        super.cleanUpFlutterEngine(flutterEngine);
    }
}
