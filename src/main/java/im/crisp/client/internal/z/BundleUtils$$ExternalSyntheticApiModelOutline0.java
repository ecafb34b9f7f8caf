package im.crisp.client.internal.z;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.appcompat.widget.Toolbar$Api33Impl$$ExternalSyntheticLambda0;

public abstract class BundleUtils$$ExternalSyntheticApiModelOutline0 {
    /**
     * Each method here forwards to exactly one framework call. Its constant arguments are passed
     * as written, so changing one changes the behavior for every caller.
     */
    public static void m$2(ImageReader.Builder builder) {
        builder.setUsage(256L);
    }

    public static void m(ImageReader.Builder builder) {
        builder.setMaxImages(5);
    }

    public static PackageManager.ComponentInfoFlags m() {
        return PackageManager.ComponentInfoFlags.of(640L);
    }

    /**
     * This shares its parameter list with m(ImageReader.Builder), so it needs a distinct name.
     */
    public static void m$1(ImageReader.Builder builder) {
        builder.setImageFormat(34);
    }

    public static void m$1(OnBackInvokedDispatcher onBackInvokedDispatcher, OnBackInvokedCallback onBackInvokedCallback) {
        // Callbacks registered with a higher priority are invoked before this one, which is
        // registered with priority 0.
        onBackInvokedDispatcher.registerOnBackInvokedCallback(0, onBackInvokedCallback);
    }

    public static void m(OnBackInvokedDispatcher onBackInvokedDispatcher, Toolbar$Api33Impl$$ExternalSyntheticLambda0 toolbar$Api33Impl$$ExternalSyntheticLambda0) {
        onBackInvokedDispatcher.registerOnBackInvokedCallback(1000000, toolbar$Api33Impl$$ExternalSyntheticLambda0);
    }

    public static ImageReader.Builder m(int i, int i2) {
        return new ImageReader.Builder(i, i2);
    }

    public static OnBackInvokedCallback m(Object obj) {
        return (OnBackInvokedCallback) obj;
    }

    public static Object m(Intent intent) {
        // The typed overload returns null when the extra is absent.
        return intent.getParcelableExtra("android.intent.extra.CHOSEN_COMPONENT", ComponentName.class);
    }

    public static void m$4() {
    }

    public static void m(SyncFence syncFence) {
        // This blocks the calling thread until the fence signals.
        syncFence.awaitForever();
    }
}
