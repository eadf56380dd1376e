// Stands in for the Google Maps renderer's UI settings (com.google.android.gms.maps.UiSettings,
// Google Play services): the switches the app sets are recorded.
package com.syrania.host;

import com.google.android.gms.maps.UiSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UiSettings.class)
public class ShadowUiSettings {
    private boolean allGestures = true, mapToolbar = true, compass = true, zoomControls;

    /**
     * These setters only store the flag, unlike the real UiSettings, where they change the
     * gestures and controls the map shows.
     */
    @Implementation protected void setAllGesturesEnabled(boolean enabled) { allGestures = enabled; }
    @Implementation protected void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }
    @Implementation protected void setCompassEnabled(boolean enabled) { compass = enabled; }
    @Implementation protected void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }

    public boolean allGesturesEnabled() { return allGestures; }
    public boolean mapToolbarEnabled() { return mapToolbar; }
    public boolean compassEnabled() { return compass; }
    public boolean zoomControlsEnabled() { return zoomControls; }
}
