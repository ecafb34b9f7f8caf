/*
 * Stand-in for the Flutter embedding's GeneratedPluginRegister: registers the plugins of the
 * app's pubspec through the generated io.flutter.plugins.GeneratedPluginRegistrant when the build
 * has one (this build has no Dart plugins, so there is none).
 */
package io.flutter.embedding.engine.plugins.util;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegister {
    public static void registerGeneratedPlugins(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getDeclaredMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (ClassNotFoundException e) {
            // no generated plugins
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
