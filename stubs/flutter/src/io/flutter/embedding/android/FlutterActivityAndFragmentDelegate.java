/*
 * Stand-in for the Flutter embedding's FlutterActivityAndFragmentDelegate: takes the host's engine
 * or creates one, lets the host configure it, and destroys only an engine it created itself.
 */
package io.flutter.embedding.android;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;

public final class FlutterActivityAndFragmentDelegate {
    private final FlutterFragmentActivity host;
    private FlutterEngine flutterEngine;
    /** True when the engine came from the host rather than being created here. */
    private boolean hasBody;

    FlutterActivityAndFragmentDelegate(FlutterFragmentActivity host) {
        this.host = host;
    }

    void onAttach(Context context) {
        flutterEngine = host.provideFlutterEngine(context);
        hasBody = flutterEngine != null;
        if (flutterEngine == null) flutterEngine = new FlutterEngine(context);
        host.configureFlutterEngine(flutterEngine);
    }

    void onDetach() {
        if (!hasBody && flutterEngine != null) flutterEngine.destroy();
        flutterEngine = null;
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public boolean getHasBody() {
        return hasBody;
    }
}
