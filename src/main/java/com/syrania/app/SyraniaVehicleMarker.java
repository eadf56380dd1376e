/*
 * Decodes the bus drawable and scales it to a width with its aspect ratio kept, for native markers
 * (44 dp in pixels) and for a cached 132 px PNG data URI used by web maps. bearingBetween gives
 * the initial great-circle bearing between two points, and rotationForBearing turns a bearing into
 * the marker's rotation.
 */
package com.syrania.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Provides the live bus marker artwork as a native bitmap and as a PNG data URI for
 * web maps, plus helpers to rotate it to the vehicle's heading.
 */
final class SyraniaVehicleMarker {
    static final int NATIVE_WIDTH_DP = 44;
    private static final int WEB_SOURCE_WIDTH_PX = 132;
    private static String cachedWebDataUri;

    private SyraniaVehicleMarker() {}

    static Bitmap nativeBitmap(Context context) {
        // Width in pixels follows screen density; for example, density 3 gives 132 px.
        return scaledBitmap(context,
                Math.round(context.getResources().getDisplayMetrics().density * NATIVE_WIDTH_DP));
    }

    static synchronized String webDataUri(Context context) {
        // Built once and then reused for the life of the process, whichever context is passed
        // later.
        if (cachedWebDataUri != null) return cachedWebDataUri;
        Bitmap bitmap = scaledBitmap(context, WEB_SOURCE_WIDTH_PX);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        cachedWebDataUri = "data:image/png;base64," +
                Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        // Only the encoded string is kept, so the bitmap is freed right away.
        bitmap.recycle();
        return cachedWebDataUri;
    }

    /** Converts a compass bearing to a marker rotation for the side-on artwork, offset by 90 degrees. */
    static float rotationForBearing(double bearing) {
        if (!Double.isFinite(bearing)) return 0f;
        // Subtracting 90 and wrapping gives [0, 360); for example, 45 gives -45 % 360 = -45, which
        // becomes 315, and 90 gives 0. NaN or infinite input gives 0.
        double rotation = (bearing - 90d) % 360d;
        return (float) (rotation < 0d ? rotation + 360d : rotation);
    }

    static double bearingBetween(double fromLat, double fromLng, double toLat, double toLng) {
        double startLat = Math.toRadians(fromLat);
        double endLat = Math.toRadians(toLat);
        double lngDelta = Math.toRadians(toLng - fromLng);
        double y = Math.sin(lngDelta) * Math.cos(endLat);
        double x = Math.cos(startLat) * Math.sin(endLat) -
                Math.sin(startLat) * Math.cos(endLat) * Math.cos(lngDelta);
        // atan2 returns -180..180; adding 360 and taking % 360 maps this to [0, 360), so -90 (due
        // west) becomes 270.
        return (Math.toDegrees(Math.atan2(y, x)) + 360d) % 360d;
    }

    private static Bitmap scaledBitmap(Context context, int widthPx) {
        Bitmap source = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.syrania_live_bus);
        if (source == null) {
            throw new IllegalStateException("Syrania live bus asset is unavailable");
        }
        // Height comes from the source aspect ratio and is at least 1 px.
        int heightPx = Math.max(1, Math.round(
                widthPx * ((float) source.getHeight() / source.getWidth())));
        Bitmap scaled = Bitmap.createScaledBitmap(source, widthPx, heightPx, true);
        // createScaledBitmap can return the source itself, so the source is recycled only when it
        // is a different object.
        if (scaled != source) source.recycle();
        return scaled;
    }
}
