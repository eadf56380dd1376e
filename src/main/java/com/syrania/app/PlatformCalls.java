/*
 * Static wrappers that build a NotificationChannel and look up a system service by class from
 * either the location service or the main activity.
 */
package com.syrania.app;

import android.app.NotificationChannel;

// Shared platform call helpers used by several sources.
public final class PlatformCalls {
    public static NotificationChannel notificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Returns the service as Object, so callers cast it themselves.
     */
    public static Object systemService(LocationTrackingService service, Class cls) {
        return service.getSystemService(cls);
    }

    public static Object systemService(MainActivity activity, Class cls) {
        return activity.getSystemService(cls);
    }

    public static void nothing() {
    }
}
