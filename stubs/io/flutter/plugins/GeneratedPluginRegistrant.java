// Stand-in for the GeneratedPluginRegistrant that Flutter's tool writes: no plugin package is
// available here, so it registers none.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
