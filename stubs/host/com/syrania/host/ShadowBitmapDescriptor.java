// Stands in for a Google Maps renderer marker image
// (com.google.android.gms.maps.model.BitmapDescriptor, Google Play services): carries what
// BitmapDescriptorFactory was asked for.
package com.syrania.host;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptor;

import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(BitmapDescriptor.class)
public class ShadowBitmapDescriptor {
    private Bitmap bitmap;
    private float hue = Float.NaN;

    public static ShadowBitmapDescriptor of(BitmapDescriptor descriptor) { return Shadow.extract(descriptor); }

    static BitmapDescriptor create(Bitmap bitmap, float hue) {
        BitmapDescriptor descriptor = Shadow.newInstanceOf(BitmapDescriptor.class);
        ShadowBitmapDescriptor shadow = of(descriptor);
        shadow.bitmap = bitmap;
        shadow.hue = hue;
        return descriptor;
    }

    /** fromBitmap's bitmap, else null. */
    public Bitmap bitmap() { return bitmap; }
    /** defaultMarker's hue, else NaN. */
    public float hue() { return hue; }
}
