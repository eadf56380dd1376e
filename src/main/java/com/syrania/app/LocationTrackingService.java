/*
 * Keeps GPS tracking alive as a foreground service and posts each fix to the server through its
 * own SyraniaApi instance. onCreate creates a low-importance notification channel, enters the
 * foreground with an ongoing notification, then registers for GPS updates on the main looper;
 * onDestroy unregisters them. DriverHome starts it once the server accepts a run, and
 * DriverHome.finishRun and MainActivity.signOut stop it.
 */
package com.syrania.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

/**
 * The driver's foreground GPS service while a run is live: each fix from LocationManager is sent
 * to POST /api/gps. MainActivity stops it when the run finishes; a replaced session stops it too.
 */
public class LocationTrackingService extends Service implements LocationListener {
    /**
     * The channel id shared by the channel and the notification built on it.
     */
    static final String CHANNEL = "syrania_location";
    private SyraniaApi api;
    private LocationManager locations;

    @Override
    public void onCreate() {
        super.onCreate();
        api = new SyraniaApi(this);
        NotificationManager manager = (NotificationManager) PlatformCalls.systemService(this, NotificationManager.class);
        NotificationChannel channel = PlatformCalls.notificationChannel(CHANNEL, getString(R.string.location_channel_name), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.location_channel_description));
        manager.createNotificationChannel(channel);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.tracking_title)).setContentText(getString(R.string.tracking_message))
                .setOngoing(true).build();
        // From Android 10 the service declares its location type with startForeground; older
        // versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(0x4c4f4301, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        else startForeground(0x4c4f4301, notification);
        locations = (LocationManager) PlatformCalls.systemService(this, LocationManager.class);
        try {
            // Fixes come at most every 3000 ms with no distance filter, delivered on the main
            // looper.
            locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000L, 0f, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            // Without the location permission there is nothing to send.
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed, which runs
        // onCreate again and re-registers updates.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            JSONObject fix = new JSONObject().put("lat", location.getLatitude()).put("lng", location.getLongitude())
                    .put("heading", location.hasBearing() ? location.getBearing() : 0).put("at", location.getTime());
            // The reply is ignored, so a failed post loses that one fix.
            api.post("/api/gps", fix, (status, body, bytes, type) -> {});
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        // Stops the updates so this listener is not called after the service ends.
        if (locations != null) locations.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
