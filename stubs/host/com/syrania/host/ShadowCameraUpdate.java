// Stands in for a Google Maps renderer camera update (com.google.android.gms.maps.CameraUpdate,
// Google Play services): carries what CameraUpdateFactory was asked for.
package com.syrania.host;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(CameraUpdate.class)
public class ShadowCameraUpdate {
    private LatLng target;
    private float zoom = Float.NaN;
    private LatLngBounds bounds;
    private int padding;

    public static ShadowCameraUpdate of(CameraUpdate update) { return Shadow.extract(update); }

    static CameraUpdate create(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        CameraUpdate update = Shadow.newInstanceOf(CameraUpdate.class);
        ShadowCameraUpdate shadow = of(update);
        shadow.target = target;
        shadow.zoom = zoom;
        shadow.bounds = bounds;
        shadow.padding = padding;
        return update;
    }

    /** newLatLng / newLatLngZoom's point, else null. */
    public LatLng target() { return target; }
    /** newLatLngZoom's zoom, else NaN (the zoom stays as it was). */
    public float zoom() { return zoom; }
    /** newLatLngBounds' bounds, else null. */
    public LatLngBounds bounds() { return bounds; }
    /** newLatLngBounds' padding in px. */
    public int padding() { return padding; }
    /** The point the camera centres on. */
    public LatLng center() { return target != null ? target : bounds != null ? bounds.getCenter() : null; }
    @Override public String toString() {
        return bounds != null ? "CameraUpdate(bounds " + bounds + ", padding " + padding + ")"
                : "CameraUpdate(" + target + (Float.isNaN(zoom) ? "" : ", zoom " + zoom) + ")";
    }
}
