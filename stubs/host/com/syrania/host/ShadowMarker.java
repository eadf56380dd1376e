// Stands in for a Google Maps renderer marker (com.google.android.gms.maps.model.Marker, Google
// Play services): keeps what the options and the app's later calls set, and its removal.
package com.syrania.host;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(Marker.class)
public class ShadowMarker {
    @RealObject private Marker real;
    private ShadowGoogleMap map;
    private LatLng position;
    private float rotation, zIndex;
    private boolean visible = true, flat, removed;
    private String title;
    private BitmapDescriptor icon;

    public static ShadowMarker of(Marker marker) { return Shadow.extract(marker); }

    /**
     * Copies only position, rotation, z-index, visibility, flatness, title and icon from the
     * options, unlike the real marker, which also takes anchor, alpha, snippet and draggability;
     * here those are dropped.
     */
    void start(ShadowGoogleMap owner, MarkerOptions options) {
        map = owner;
        position = options.getPosition();
        rotation = options.getRotation();
        zIndex = options.getZIndex();
        visible = options.isVisible();
        flat = options.isFlat();
        title = options.getTitle();
        icon = options.getIcon();
    }

    @Implementation protected LatLng getPosition() { return position; }
    @Implementation protected void setPosition(LatLng latLng) { position = latLng; }
    @Implementation protected float getRotation() { return rotation; }
    @Implementation protected void setRotation(float degrees) { rotation = degrees; }
    @Implementation protected void setTitle(String text) { title = text; }
    @Implementation protected void setIcon(BitmapDescriptor descriptor) { icon = descriptor; }

    /**
     * The real marker has the renderer take it off the map; here it only sets a flag and tells the
     * owning map once.
     */
    @Implementation
    protected void remove() {
        if (removed) return;
        removed = true;
        if (map != null) map.removed(real);
    }

    /** The real ones ask the renderer; a marker here is equal only to itself. */
    @Implementation @Override public boolean equals(Object other) { return other == real; }
    @Implementation @Override public int hashCode() { return System.identityHashCode(real); }

    public LatLng position() { return position; }
    public float rotation() { return rotation; }
    public String title() { return title; }
    public BitmapDescriptor icon() { return icon; }
    public boolean isVisible() { return visible; }
    public boolean isFlat() { return flat; }
    public float zIndex() { return zIndex; }
    public boolean isRemoved() { return removed; }
}
