// Stands in for a Google Maps renderer line (com.google.android.gms.maps.model.Polyline, Google
// Play services): keeps the options' points, colour, width, visibility, and its removal.
package com.syrania.host;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(Polyline.class)
public class ShadowPolyline {
    @RealObject private Polyline real;
    private ShadowGoogleMap map;
    private List<LatLng> points = new ArrayList<>();
    private int color;
    private float width;
    private boolean visible = true, removed;

    public static ShadowPolyline of(Polyline line) { return Shadow.extract(line); }

    void start(ShadowGoogleMap owner, PolylineOptions options) {
        map = owner;
        points = new ArrayList<>(options.getPoints());
        color = options.getColor();
        width = options.getWidth();
        visible = options.isVisible();
    }

    @Implementation
    protected void remove() {
        if (removed) return;
        removed = true;
        if (map != null) map.removed(real);
    }

    /** The real ones ask the renderer; a line here is equal only to itself. */
    @Implementation @Override public boolean equals(Object other) { return other == real; }
    @Implementation @Override public int hashCode() { return System.identityHashCode(real); }

    public List<LatLng> points() { return new ArrayList<>(points); }
    public int color() { return color; }
    public float width() { return width; }
    public boolean isVisible() { return visible; }
    public boolean isRemoved() { return removed; }
}
