// Stands in for the Google Maps renderer's map (com.google.android.gms.maps.GoogleMap, Google Play
// services): records markers, polylines, camera moves, padding, style, type and listeners.
package com.syrania.host;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(GoogleMap.class)
public class ShadowGoogleMap {
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<CameraUpdate> cameraMoves = new ArrayList<>();
    private boolean lastCameraAnimated;
    private int[] padding = new int[4];
    private MapStyleOptions mapStyle;
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private UiSettings uiSettings;
    private GoogleMap.OnMapLoadedCallback mapLoadedCallback;
    private GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener;
    private int clearCalls;

    @Implementation
    protected Marker addMarker(MarkerOptions options) {
        Marker marker = Shadow.newInstanceOf(Marker.class);
        ((ShadowMarker) Shadow.extract(marker)).start(this, options);
        markers.add(marker);
        return marker;
    }

    @Implementation
    protected Polyline addPolyline(PolylineOptions options) {
        Polyline line = Shadow.newInstanceOf(Polyline.class);
        ((ShadowPolyline) Shadow.extract(line)).start(this, options);
        polylines.add(line);
        return line;
    }

    @Implementation protected void moveCamera(CameraUpdate update) { camera(update, false); }
    @Implementation protected void animateCamera(CameraUpdate update) { camera(update, true); }

    /**
     * The duration is ignored: the move is recorded at once and onFinish is posted to the main
     * looper. A real map animates over that time, and calls onCancel instead if the move is
     * interrupted.
     */
    @Implementation
    protected void animateCamera(CameraUpdate update, int durationMs, GoogleMap.CancelableCallback callback) {
        camera(update, true);
        if (callback != null) new Handler(Looper.getMainLooper()).post(callback::onFinish);
    }

    @Implementation protected void setPadding(int left, int top, int right, int bottom) { padding = new int[] {left, top, right, bottom}; }
    /**
     * This stub always reports success and never parses the style. A real map returns false when
     * it finds problems in the style.
     */
    @Implementation protected boolean setMapStyle(MapStyleOptions style) { mapStyle = style; return true; }
    @Implementation protected void setMapType(int type) { mapType = type; }

    @Implementation
    protected UiSettings getUiSettings() {
        if (uiSettings == null) uiSettings = Shadow.newInstanceOf(UiSettings.class);
        return uiSettings;
    }

    /** Recorded; the renderer reports its tiles loaded right after, on the main looper. */
    @Implementation
    protected void setOnMapLoadedCallback(GoogleMap.OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (callback != null) new Handler(Looper.getMainLooper()).post(callback::onMapLoaded);
    }

    /**
     * The listener is only stored. Camera moves in this stub never call it, whereas a real map
     * reports camera moves made through moveCamera and animateCamera to this listener.
     */
    @Implementation
    protected void setOnCameraMoveStartedListener(GoogleMap.OnCameraMoveStartedListener listener) { cameraMoveStartedListener = listener; }

    @Implementation
    protected void clear() {
        for (Marker marker : new ArrayList<>(markers)) marker.remove();
        for (Polyline line : new ArrayList<>(polylines)) line.remove();
        clearCalls++;
    }

    private void camera(CameraUpdate update, boolean animated) {
        cameraMoves.add(update);
        lastCameraAnimated = animated;
    }

    void removed(Marker marker) { markers.removeIf(m -> m == marker); }
    void removed(Polyline line) { polylines.removeIf(l -> l == line); }

    /** Markers still on the map, oldest first. */
    public List<Marker> markers() { return new ArrayList<>(markers); }
    /** The marker on the map with this title, or null. */
    public Marker marker(String title) {
        for (Marker marker : markers) if (title.equals(ShadowMarker.of(marker).title())) return marker;
        return null;
    }
    /** Polylines still on the map, oldest first. */
    public List<Polyline> polylines() { return new ArrayList<>(polylines); }
    /** Every moveCamera / animateCamera update, oldest first. */
    public List<CameraUpdate> cameraMoves() { return new ArrayList<>(cameraMoves); }
    public CameraUpdate lastCamera() { return cameraMoves.isEmpty() ? null : cameraMoves.get(cameraMoves.size() - 1); }
    /** What the last camera move centres on (its target, or its bounds' centre), or null. */
    public LatLng lastCameraCenter() { return lastCamera() == null ? null : ShadowCameraUpdate.of(lastCamera()).center(); }
    public boolean lastCameraAnimated() { return lastCameraAnimated; }
    /** left, top, right, bottom. */
    public int[] padding() { return padding.clone(); }
    public MapStyleOptions mapStyle() { return mapStyle; }
    public int mapType() { return mapType; }
    public ShadowUiSettings uiSettings() { return Shadow.extract(getUiSettings()); }
    public GoogleMap.OnMapLoadedCallback mapLoadedCallback() { return mapLoadedCallback; }
    /** The app's listener, so a test can report a user gesture (REASON_GESTURE). */
    public GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener() { return cameraMoveStartedListener; }
    public int clearCalls() { return clearCalls; }
}
