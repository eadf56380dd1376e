// Stands in for the Google Maps renderer's camera update factory
// (com.google.android.gms.maps.CameraUpdateFactory, Google Play services, which needs Play
// services initialised): each update carries what was asked (see ShadowCameraUpdate).
package com.syrania.host;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CameraUpdateFactory.class)
public class ShadowCameraUpdateFactory {
    @Implementation
    protected static CameraUpdate newLatLng(LatLng target) { return ShadowCameraUpdate.create(target, Float.NaN, null, 0); }

    @Implementation
    protected static CameraUpdate newLatLngZoom(LatLng target, float zoom) { return ShadowCameraUpdate.create(target, zoom, null, 0); }

    @Implementation
    protected static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) { return ShadowCameraUpdate.create(null, Float.NaN, bounds, padding); }
}
