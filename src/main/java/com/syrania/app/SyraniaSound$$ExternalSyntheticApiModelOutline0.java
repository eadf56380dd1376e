package com.syrania.app;

import android.app.NotificationChannel;

// Shared synthetic API outline helpers used by several sources.
public final class SyraniaSound$$ExternalSyntheticApiModelOutline0 {
    /**
     * Thin wrappers that each make one platform call: a channel constructor here and typed
     * getSystemService lookups below.
     */
    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ Object m(LocationTrackingService service, Class cls) {
        return service.getSystemService(cls);
    }

    public static /* synthetic */ Object m(MainActivity activity, Class cls) {
        return activity.getSystemService(cls);
    }

    /**
     * Does nothing and takes no arguments.
     */
    public static /* synthetic */ void m() {
    }
}
