/*
 * Stand-in for the Flutter embedding's io.flutter.embedding.android.FlutterFragmentActivity: a
 * FragmentActivity that hosts a FlutterFragment; the fragment's delegate sets up the engine and
 * calls configureFlutterEngine while the activity is created.
 */
package io.flutter.embedding.android;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister;

public class FlutterFragmentActivity extends FragmentActivity {
    public static final String TAG_FLUTTER_FRAGMENT = "flutter_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragments = getSupportFragmentManager();
        if (fragments.findFragmentByTag(TAG_FLUTTER_FRAGMENT) == null) {
            fragments.beginTransaction().add(new FlutterFragment(), TAG_FLUTTER_FRAGMENT).commitNow();
        }
    }

    /** An engine the host supplies; null lets the fragment create its own. */
    public FlutterEngine provideFlutterEngine(Context context) {
        return null;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegister.registerGeneratedPlugins(flutterEngine);
    }

    public FlutterEngine getFlutterEngine() {
        FlutterFragment fragment = (FlutterFragment) getSupportFragmentManager().findFragmentByTag(TAG_FLUTTER_FRAGMENT);
        FlutterActivityAndFragmentDelegate delegate = fragment == null ? null : fragment.getDelegate();
        return delegate == null ? null : delegate.getFlutterEngine();
    }
}
