package im.crisp.client.internal.z;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.media.ImageReader;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.view.accessibility.AccessibilityManager;

public abstract class ViewTintUtils$$ExternalSyntheticApiModelOutline0 {
    /**
     * Each method forwards to one framework call with the arguments exactly as written.
     */
    public static int m(AccessibilityManager accessibilityManager) {
        return accessibilityManager.getRecommendedTimeoutMillis(0, 3);
    }

    public static void m$1(NotificationManager notificationManager) {
        // Passing null clears any notification delegate previously set.
        notificationManager.setNotificationDelegate(null);
    }

    public static void m(Service service, int i, Notification notification) {
        // This overload takes a foreground service type in its third argument, which is fixed
        // here.
        service.startForeground(i, notification, 1073741824);
    }

    public static ImageReader m$1(int i, int i2) {
        return ImageReader.newInstance(i, i2, 34, 5, 256L);
    }

    public static ImageReader m(int i, int i2) {
        return ImageReader.newInstance(i, i2, 1, 3, 768L);
    }

    public static void m(VpnService.Builder builder) {
        // This marks the VPN as unmetered for the network it provides.
        builder.setMetered(false);
    }

    public static void m(NotificationManager notificationManager) {
        notificationManager.setNotificationDelegate("com.google.android.gms");
    }

    public static void m(VpnService.Builder builder, ProxyInfo proxyInfo) {
        builder.setHttpProxy(proxyInfo);
    }
}
