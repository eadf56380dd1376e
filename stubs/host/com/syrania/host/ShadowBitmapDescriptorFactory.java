// Stands in for the Google Maps renderer's marker image factory
// (com.google.android.gms.maps.model.BitmapDescriptorFactory, Google Play services, which needs
// Play services initialised): each image carries what was asked (see ShadowBitmapDescriptor).
package com.syrania.host;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BitmapDescriptorFactory.class)
public class ShadowBitmapDescriptorFactory {
    @Implementation
    protected static BitmapDescriptor defaultMarker(float hue) { return ShadowBitmapDescriptor.create(null, hue); }

    @Implementation
    protected static BitmapDescriptor fromBitmap(Bitmap image) { return ShadowBitmapDescriptor.create(image, Float.NaN); }
}
