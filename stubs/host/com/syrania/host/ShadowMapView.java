// Stands in for the Google Maps renderer's view (com.google.android.gms.maps.MapView, Google Play
// services): construction does not reach Play services, lifecycle calls only record the state,
// and getMapAsync answers on the main looper with one recorded GoogleMap.
package com.syrania.host;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(MapView.class)
public class ShadowMapView extends ShadowViewGroup {
    private String state = "new";
    private boolean created, started, resumed, destroyed;
    private int lowMemoryCalls;
    private GoogleMap map;

    @Implementation
    protected void __constructor__(Context context) { }

    @Implementation protected void onCreate(Bundle savedState) { created = true; state = "created"; }
    @Implementation protected void onStart() { started = true; state = "started"; }
    @Implementation protected void onResume() { resumed = true; state = "resumed"; }
    @Implementation protected void onPause() { resumed = false; state = "paused"; }
    @Implementation protected void onStop() { started = false; state = "stopped"; }
    @Implementation protected void onDestroy() { resumed = false; started = false; destroyed = true; state = "destroyed"; }
    @Implementation protected void onLowMemory() { lowMemoryCalls++; }

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        GoogleMap ready = map();
        // The real MapView also calls back on the main thread, but only once the renderer is
        // ready; here the callback is just queued there, so nothing happens until that looper is
        // idled.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(ready));
    }

    /** The map this view hands out (the same one on every getMapAsync). */
    public GoogleMap map() {
        if (map == null) map = Shadow.newInstanceOf(GoogleMap.class);
        return map;
    }
    public ShadowGoogleMap shadowMap() { return Shadow.extract(map()); }
    /** The last lifecycle call: new, created, started, resumed, paused, stopped or destroyed. */
    public String state() { return state; }
    public boolean isCreated() { return created; }
    public boolean isStarted() { return started; }
    public boolean isResumed() { return resumed; }
    public boolean isDestroyed() { return destroyed; }
    public int lowMemoryCalls() { return lowMemoryCalls; }
}
