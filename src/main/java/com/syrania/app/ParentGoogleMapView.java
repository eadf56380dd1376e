/*
 * Wraps a Google Maps MapView in a FrameLayout that shows a parent's view of a trip: a destination
 * pin, a live driver marker that glides between GPS fixes, and a road polyline fetched from the
 * app's /api/road-route endpoint. Callers feed coordinates through showRoute, updateDriver or
 * showSchoolPreview. These methods store the values in fields that renderMarkers, centerOnRoute
 * and requestStreetRoute read once the map is ready. MapView lifecycle calls follow the window
 * attach state and the host LifecycleOwner. Route requests are limited by a cooldown and by
 * exponential back-off after failures, and a generation counter drops stale replies.
 */
package com.syrania.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The map is added first, so the recenter button and the warning banner, added later, draw above
 * it.
 */
final class ParentGoogleMapView extends FrameLayout {
    /**
     * Receives the road distance in meters and the duration in seconds. A failed request before
     * any route has loaded reports 0 meters and -1 seconds.
     */
    interface RouteInfoListener { void onRouteInfo(double meters, long seconds); }

    private final SyraniaApi api;
    private final com.google.android.gms.maps.MapView mapView;
    private final TextView routeWarning;
    /**
     * Any event other than ON_DESTROY recomputes which MapView callbacks should be active.
     * ON_DESTROY tears the view down even while it is still attached.
     */
    private final LifecycleEventObserver lifecycleObserver = (owner, event) -> {
        if (event == androidx.lifecycle.Lifecycle.Event.ON_DESTROY) release();
        else syncMapLifecycle();
    };
    /**
     * Main-looper handler that carries the delayed route retry; release clears everything queued
     * on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private LifecycleOwner lifecycleOwner;
    private GoogleMap googleMap;
    private ImageButton recenter;
    private Marker driverMarker;
    private Marker destinationMarker;
    private Polyline routeLine;
    private int topObstruction, bottomObstruction;
    /**
     * Cleared when the user drags the map and set again by the recenter button or centerRoute.
     * While it is false, driver updates and route loads stop moving the camera.
     */
    private boolean followDriver = true;
    /**
     * True while only a school pin is shown with no driver. In this mode requestStreetRoute does
     * nothing and the map uses the muted style.
     */
    private boolean previewOnly;
    private boolean parentRideStyle;
    private boolean released;
    private boolean attached;
    private boolean mapStarted;
    private boolean mapResumed;
    /**
     * Time of the last follow-mode pan, used to pan at most once every 1.2 seconds.
     */
    private long lastFollowCameraAt;
    private String destinationLabel = "Trip destination";
    private boolean dropOff;
    private final ArrayList<LatLng> routePoints = new ArrayList<>();
    /**
     * NaN marks an unknown coordinate; valid() rejects it, so markers and routes are skipped until
     * real values arrive.
     */
    private double destinationLatitude = Double.NaN;
    private double destinationLongitude = Double.NaN;
    private double driverLatitude = Double.NaN;
    private double driverLongitude = Double.NaN;
    private double driverHeading = Double.NaN;
    /**
     * Bumped when the destination changes or a preview starts; a route reply is used only if the
     * generation captured at request time still matches.
     */
    private long routeGeneration;
    private long lastRouteAt;
    /**
     * Earliest time a non-forced route request may run. Each request sets it to now plus the
     * cooldown, failures push it out by back-off, and success resets it to zero.
     */
    private long nextRouteAttemptAt;
    private boolean routeInFlight;
    private int consecutiveRouteFailures;
    private RouteInfoListener routeInfoListener;
    private ValueAnimator driverAnimator;
    /**
     * Retries are not forced, so they still respect nextRouteAttemptAt and the reroute cooldown.
     */
    private final Runnable routeRetry = () -> requestStreetRoute(false);
    /**
     * Back-off runs 60 s, 120 s and 240 s, then stays capped at 300 s.
     */
    private static final long ROUTE_RETRY_BASE_MS = 60_000L;
    private static final long ROUTE_RETRY_MAX_MS = 300_000L;
    private static final long ROUTE_REROUTE_COOLDOWN_MS = 45_000L;
    /**
     * A driver farther than this from every polyline segment counts as off-route once the 45 s
     * reroute cooldown has passed.
     */
    private static final double ROUTE_DEVIATION_METERS = 110d;

    ParentGoogleMapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(229, 238, 245));
        api = new SyraniaApi(context);
        mapView = new com.google.android.gms.maps.MapView(context);
        addView(mapView, new LayoutParams(-1, -1));
        recenter = new ImageButton(context);
        recenter.setImageResource(android.R.drawable.ic_menu_mylocation);
        recenter.setColorFilter(Color.rgb(21, 94, 239));
        recenter.setPadding(dp(12), dp(12), dp(12), dp(12));
        recenter.setContentDescription("Center on the live driver and destination");
        GradientDrawable back = new GradientDrawable();
        back.setShape(GradientDrawable.OVAL);
        back.setColor(Color.WHITE);
        back.setStroke(dp(1), Color.rgb(214, 225, 240));
        recenter.setBackground(back);
        recenter.setElevation(dp(8));
        // Starts centred vertically at the right edge; setOverlayInsets later moves it to the
        // bottom-right, above the bottom overlay.
        LayoutParams l = new LayoutParams(dp(48), dp(48), Gravity.END | Gravity.CENTER_VERTICAL);
        l.rightMargin = dp(14);
        addView(recenter, l);
        routeWarning = new TextView(context);
        routeWarning.setTextSize(11);
        routeWarning.setTextColor(SyraniaViews.NAVY);
        routeWarning.setPadding(dp(10), dp(7), dp(10), dp(7));
        routeWarning.setBackground(SyraniaViews.bg(Color.argb(238, 255, 255, 255), dp(10), 0, 0));
        routeWarning.setVisibility(GONE);
        LayoutParams warningLayout = new LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        warningLayout.setMargins(dp(12), dp(12), dp(12), 0);
        addView(routeWarning, warningLayout);
        // Follow mode is turned back on before centering, so later driver updates keep panning the
        // camera.
        recenter.setOnClickListener(v -> { followDriver = true; centerOnRoute(true); });
        // Passing null restores no saved map state.
        mapView.onCreate(null);
        // Walks the ContextWrapper chain to find the host LifecycleOwner. If none is found,
        // lifecycleOwner stays null and syncMapLifecycle treats the host as resumed.
        Context finder = context;
        while (!(finder instanceof LifecycleOwner) && finder instanceof ContextWrapper) finder = ((ContextWrapper) finder).getBaseContext();
        if (finder instanceof LifecycleOwner) {
            lifecycleOwner = (LifecycleOwner) finder;
            lifecycleOwner.getLifecycle().addObserver(lifecycleObserver);
        }
        // The callback can arrive after release, so it checks released before keeping the map.
        // Style, padding and UI settings are applied first. Markers are then drawn with framing,
        // and a forced route request uses whatever coordinates arrived before the map was ready.
        mapView.getMapAsync(map -> {
            if (released) return;
            Log.i("SyraniaMap", "Google map ready");
            googleMap = map;
            applyPreviewStyle();
            googleMap.setOnMapLoadedCallback(() -> Log.i("SyraniaMap", "Google map tiles loaded"));
            applyPadding();
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            googleMap.getUiSettings().setAllGesturesEnabled(true);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.setOnCameraMoveStartedListener(reason -> {
                // Only user gestures turn off follow mode; camera moves made by this class leave
                // it on.
                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) followDriver = false;
            });
            renderMarkers(true);
            requestStreetRoute(true);
        });
    }
    /**
     * Attach and detach only flip the flag; syncMapLifecycle decides which MapView calls to make.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); attached = true; syncMapLifecycle(); }
    @Override protected void onDetachedFromWindow() { attached = false; syncMapLifecycle(); super.onDetachedFromWindow(); }
    /**
     * Brings the MapView to the state wanted from the attach flag and the host lifecycle. It steps
     * down (pause, then stop) before stepping up (start, then resume), so callbacks keep Android's
     * order. Each call is made only on a change, so repeated events do nothing. Example: detaching
     * while RESUMED gives wantStarted=false, so the map gets onPause and then onStop.
     */
    private void syncMapLifecycle() {
        if (released) return;
        androidx.lifecycle.Lifecycle.State state = lifecycleOwner == null
                ? androidx.lifecycle.Lifecycle.State.RESUMED
                : lifecycleOwner.getLifecycle().getCurrentState();
        boolean wantStarted = attached
                && state.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED);
        boolean wantResumed = attached
                && state.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED);
        if (mapResumed && !wantResumed) { mapView.onPause(); mapResumed = false; Log.i("SyraniaMap", "Map paused"); }
        if (mapStarted && !wantStarted) { mapView.onStop(); mapStarted = false; }
        if (wantStarted && !mapStarted) { mapView.onStart(); mapStarted = true; }
        if (wantResumed && !mapResumed) { mapView.onResume(); mapResumed = true; Log.i("SyraniaMap", "Map resumed"); }
    }

    /**
     * Forwarded from the host; ignored after release.
     */
    void onLowMemory() { if (!released) mapView.onLowMemory(); }

    /**
     * Leaves preview mode and sets both endpoints. Only a change of destination resets route
     * state: it bumps the generation, clears back-off and cooldown, cancels the pending retry,
     * removes the old line, and forces a new route and a camera frame. The same destination only
     * moves the driver and requests a route subject to the cooldown.
     */
    void showRoute(double destinationLat, double destinationLng, double driverLat, double driverLng, boolean isDropOff) {
        previewOnly = false;
        applyPreviewStyle();
        // Double.compare treats NaN as equal to NaN, so repeated calls with the same unknown
        // destination are not seen as a change.
        boolean changed = Double.compare(destinationLatitude, destinationLat) != 0
                || Double.compare(destinationLongitude, destinationLng) != 0;
        if (changed) {
            Log.i("SyraniaMap", "Route target changed; destinationValid="
                    + valid(destinationLat, destinationLng) + " originValid="
                    + valid(driverLat, driverLng));
            routeGeneration++; lastRouteAt = 0L; nextRouteAttemptAt = 0L; consecutiveRouteFailures = 0; routeInFlight = false;
            main.removeCallbacks(routeRetry); routePoints.clear();
            if (routeLine != null) { routeLine.remove(); routeLine = null; }
        }
        destinationLatitude = destinationLat; destinationLongitude = destinationLng; driverLatitude = driverLat; driverLongitude = driverLng;
        dropOff = isDropOff; renderMarkers(changed); requestStreetRoute(changed);
    }
    /**
     * Overload without a reported heading; the heading is then derived from movement.
     */
    void updateDriver(double driverLat, double driverLng, double serverDroppedMeters, double accurateAt) {
        updateDriver(driverLat, driverLng, serverDroppedMeters, accurateAt, Double.NaN);
    }
    /**
     * Stores the new driver position, animates the marker to it, and decides whether a route or
     * reroute is needed. Invalid fixes are ignored.
     */
    void updateDriver(double driverLat, double driverLng, double serverDroppedMeters, double accurateAt, double heading) {
        if (!valid(driverLat, driverLng) || released) return;
        // Only the connecting banner is hidden on a valid fix; route-failure warnings stay
        // visible.
        if ("Connecting to live driver GPS…".contentEquals(routeWarning.getText())) routeWarning.setVisibility(GONE);
        // With no reported heading, a bearing from the previous fix to this one is used, but only
        // when the driver moved more than about 1e-7 degrees. A stationary driver therefore keeps
        // its last heading.
        if (!Double.isFinite(heading) && valid(driverLatitude, driverLongitude)
                && (Math.abs(driverLatitude - driverLat) > 0.0000001d
                    || Math.abs(driverLongitude - driverLng) > 0.0000001d)) {
            heading = SyraniaVehicleMarker.bearingBetween(driverLatitude, driverLongitude, driverLat, driverLng);
        }
        driverLatitude = driverLat; driverLongitude = driverLng;
        // A NaN heading leaves driverHeading unchanged, so the marker keeps its last rotation.
        if (Double.isFinite(heading)) driverHeading = heading;
        renderMarkers(false);
        long now = System.currentTimeMillis();
        // With no polyline yet, a route is tried as soon as back-off allows. With a polyline, a
        // reroute needs both the 45 s cooldown since the last request and the driver more than 110
        // m off the line.
        if (routeLine == null) {
            if (now >= nextRouteAttemptAt) requestStreetRoute(false);
        } else if (now - lastRouteAt >= ROUTE_REROUTE_COOLDOWN_MS
                && distanceFromRouteMeters(driverLat, driverLng) > ROUTE_DEVIATION_METERS) {
            Log.i("SyraniaMap", "Driver deviated from Google road route; requesting reroute");
            requestStreetRoute(false);
        }
    }

    /**
     * The text stays until a successful route load, a preview, or the first valid driver fix for
     * the connecting text hides it.
     */
    void showRouteWarning(String message) {
        if (released) return;
        routeWarning.setText(message);
        routeWarning.setVisibility(VISIBLE);
    }
    /**
     * Negative heights clamp to zero. Unlike setOverlayInsets, this does not move the recenter
     * button or refit the camera.
     */
    void setBottomObstruction(int heightPx) { bottomObstruction = Math.max(0, heightPx); applyPadding(); }
    void setRecenterVisible(boolean visible) { recenter.setVisibility(visible ? VISIBLE : GONE); }
    /**
     * The parent-ride icon picks a school or home glyph from the label, so the icon is rebuilt
     * when the label changes.
     */
    void setDestinationLabel(String label) {
        destinationLabel = label;
        if (destinationMarker != null) {
            destinationMarker.setTitle(label);
            if (parentRideStyle) destinationMarker.setIcon(destinationIcon());
        }
    }

    /**
     * Shows a single school pin with no driver or route. A repeat call with the same coordinates
     * while already in preview only updates the label, so the camera is not reset. Otherwise the
     * generation is bumped so pending route replies are dropped, and the driver and line are
     * cleared. The camera then jumps to zoom 16 on the school.
     */
    void showSchoolPreview(double schoolLat, double schoolLng, String name) {
        recenter.setVisibility(VISIBLE);
        if (previewOnly && Double.compare(destinationLatitude, schoolLat) == 0
                && Double.compare(destinationLongitude, schoolLng) == 0) {
            setDestinationLabel(name == null || name.isEmpty() ? "Assigned school" : name);
            return;
        }
        previewOnly = true;
        routeGeneration++; main.removeCallbacks(routeRetry); routeInFlight = false;
        destinationLatitude = schoolLat; destinationLongitude = schoolLng;
        // With the driver cleared, renderMarkers frames the destination alone and
        // requestStreetRoute does not run.
        driverLatitude = Double.NaN; driverLongitude = Double.NaN;
        setDestinationLabel(name == null || name.isEmpty() ? "Assigned school" : name);
        if (driverAnimator != null) driverAnimator.cancel();
        if (driverMarker != null) { driverMarker.remove(); driverMarker = null; }
        if (routeLine != null) { routeLine.remove(); routeLine = null; }
        routePoints.clear();
        routeWarning.setVisibility(GONE);
        applyPreviewStyle();
        renderMarkers(true);
        if (googleMap != null && valid(schoolLat, schoolLng)) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(schoolLat, schoolLng), 16));
        }
        recenter.setContentDescription("Center on assigned school");
    }

    /**
     * The muted style (less saturation, more lightness) applies in preview or parent-ride mode;
     * null restores the default map style.
     */
    private void applyPreviewStyle() {
        if (googleMap == null) return;
        googleMap.setMapStyle(!previewOnly && !parentRideStyle ? null : new MapStyleOptions("[{\"featureType\":\"all\",\"stylers\":[{\"saturation\":-70},{\"lightness\":30}]}]"));
    }

    /**
     * The destination marker is removed so renderMarkers recreates it with the icon for the new
     * mode.
     */
    void setParentRideStyle(boolean enabled) {
        if (parentRideStyle == enabled) return;
        parentRideStyle = enabled;
        applyPreviewStyle();
        if (destinationMarker != null) {
            destinationMarker.remove();
            destinationMarker = null;
        }
        renderMarkers(false);
    }

    /**
     * Builds a new 42 x 52 dp pin bitmap on each call. It is made of a 42 dp circle and a triangle
     * from (9,31) and (33,31) dp meeting at the tip (21,51) dp. A 23 dp white glyph sits 8 dp from
     * the top: a school when the label contains "school" in any case, otherwise a home.
     */
    private BitmapDescriptor destinationIcon() {
        if (!parentRideStyle) return BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
        int size = dp(42);
        Bitmap bitmap = Bitmap.createBitmap(size, dp(52), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(SyraniaViews.BLUE);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        Path path = new Path();
        path.moveTo(dp(9), dp(31));
        path.lineTo(size / 2f, dp(51));
        path.lineTo(dp(33), dp(31));
        path.close();
        canvas.drawPath(path, paint);
        boolean school = destinationLabel.toLowerCase(Locale.US).contains("school");
        SyraniaIconView icon = new SyraniaIconView(getContext(), school ? SyraniaIconView.Icon.SCHOOL : SyraniaIconView.Icon.HOME, Color.WHITE);
        int iconSize = dp(23);
        // The icon view is never attached to a window, so it is measured and laid out by hand as a
        // 23 dp square before it is drawn onto the canvas.
        icon.measure(View.MeasureSpec.makeMeasureSpec(iconSize, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconSize, View.MeasureSpec.EXACTLY));
        icon.layout(0, 0, iconSize, iconSize);
        canvas.save();
        // (42 - 23) / 2 = 9.5 dp centres the glyph horizontally inside the circle.
        canvas.translate((size - iconSize) / 2f, dp(8));
        icon.draw(canvas);
        canvas.restore();
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Puts the recenter button 12 dp above the bottom overlay and the warning 8 dp below the top
     * overlay, and updates the map padding. In follow mode it refits the camera after layout, via
     * post.
     */
    void setOverlayInsets(int topPx, int bottomPx) {
        if (topObstruction == topPx && bottomObstruction == bottomPx) return;
        topObstruction = Math.max(0, topPx); bottomObstruction = Math.max(0, bottomPx);
        applyPadding();
        LayoutParams layout = (LayoutParams) recenter.getLayoutParams();
        layout.gravity = Gravity.END | Gravity.BOTTOM;
        layout.bottomMargin = bottomObstruction + dp(12);
        recenter.setLayoutParams(layout);
        LayoutParams warning = (LayoutParams) routeWarning.getLayoutParams();
        warning.topMargin = topObstruction + dp(8);
        routeWarning.setLayoutParams(warning);
        if (googleMap != null && followDriver) post(() -> centerOnRoute(false));
    }
    /**
     * Stops the padding from swallowing short views: the top inset leaves at least 180 dp, and the
     * bottom inset leaves at least 100 dp below the top. Example at density 2 with height 1000 px,
     * top 500 and bottom 400: available = 640, so top = 500 and bottom = min(400, 1000 - 500 -
     * 200) = 300.
     */
    private void applyPadding() {
        if (googleMap == null) return;
        int available = Math.max(0, getHeight() - dp(180));
        int top = Math.min(topObstruction, available);
        int bottom = Math.min(bottomObstruction, Math.max(0, getHeight() - top - dp(100)));
        googleMap.setPadding(dp(8), Math.max(dp(8), top), dp(8), bottom);
    }
    /**
     * Padding depends on the view height, so it is recomputed on every size change.
     */
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) { super.onSizeChanged(w, h, oldw, oldh); applyPadding(); }
    void setRouteInfoListener(RouteInfoListener listener) { routeInfoListener = listener; }
    void centerRoute() { followDriver = true; centerOnRoute(true); }
    /**
     * Repeat calls do nothing. It marks the view detached and syncs first, so the MapView is
     * paused and stopped before onDestroy. Setting released afterwards makes later callbacks,
     * posted runnables and lifecycle events return early.
     */
    void release() {
        if (released) return; attached = false; syncMapLifecycle(); released = true;
        if (lifecycleOwner != null) { lifecycleOwner.getLifecycle().removeObserver(lifecycleObserver); lifecycleOwner = null; }
        if (driverAnimator != null) driverAnimator.cancel();
        main.removeCallbacksAndMessages(null);
        googleMap = null; driverMarker = null; destinationMarker = null; routeLine = null; routePoints.clear();
        mapView.onDestroy();
        Log.i("SyraniaMap", "Map destroyed");
    }

    /**
     * Creates or moves the markers from the stored coordinates. frame=true fits the camera to both
     * endpoints, or zooms to 16 on the only known point; creating the driver marker always frames.
     * Without framing, the driver marker animates to its new fix. In follow mode the camera then
     * pans to it over 350 ms, at most once every 1.2 s.
     */
    private void renderMarkers(boolean frame) {
        if (googleMap == null) return;
        boolean hasDestination = valid(destinationLatitude, destinationLongitude);
        LatLng destination = hasDestination ? new LatLng(destinationLatitude, destinationLongitude) : null;
        if (hasDestination && destinationMarker == null) {
            destinationMarker = googleMap.addMarker(new MarkerOptions()
                .position(destination).title(destinationLabel).icon(destinationIcon()));
        } else if (hasDestination) destinationMarker.setPosition(destination);
        if (valid(driverLatitude, driverLongitude)) {
            LatLng driver = new LatLng(driverLatitude, driverLongitude);
            if (driverMarker == null) {
                driverMarker = googleMap.addMarker(new MarkerOptions().position(driver)
                        .title("Live driver GPS").anchor(.5f, .5f).flat(true)
                        .rotation(SyraniaVehicleMarker.rotationForBearing(driverHeading))
                        .zIndex(30)
                        .icon(BitmapDescriptorFactory.fromBitmap(SyraniaVehicleMarker.nativeBitmap(getContext()))));
                frame = true;
            } else if (frame) {
                driverMarker.setPosition(driver);
                if (Double.isFinite(driverHeading)) driverMarker.setRotation(
                        SyraniaVehicleMarker.rotationForBearing(driverHeading));
            } else {
                animateDriverMarker(driver, driverHeading);
            }
            if (frame) {
                if (hasDestination) centerOnRoute(true);
                else googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(driver, 16));
            } else if (followDriver && System.currentTimeMillis() - lastFollowCameraAt >= 1_200L) {
                lastFollowCameraAt = System.currentTimeMillis();
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(driver), 350, null);
            }
        } else if (hasDestination && frame) googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(destination, 16));
    }

    /**
     * Moves the marker in a straight line and turns it the short way over 900 ms. Any running
     * animation is cancelled first, so only one animator moves the marker. Nothing starts when
     * position and rotation are effectively unchanged.
     */
    private void animateDriverMarker(LatLng target, double heading) {
        if (driverMarker == null) return;
        LatLng start = driverMarker.getPosition();
        float fromRotation = driverMarker.getRotation();
        float targetRotation = Double.isFinite(heading)
                ? SyraniaVehicleMarker.rotationForBearing(heading) : fromRotation;
        // Maps the rotation difference into [-180, 180). Example: from 350 to 10 gives ((10 - 350
        // + 540) % 360) - 180 = 20 degrees, not -340.
        float turn = ((targetRotation - fromRotation + 540f) % 360f) - 180f;
        if (Math.abs(start.latitude - target.latitude) < 0.0000001d
                && Math.abs(start.longitude - target.longitude) < 0.0000001d
                && Math.abs(turn) < 0.1f) return;
        if (driverAnimator != null) driverAnimator.cancel();
        driverAnimator = ValueAnimator.ofFloat(0f, 1f);
        driverAnimator.setDuration(900);
        driverAnimator.addUpdateListener(a -> {
            if (released || driverMarker == null) return;
            float t = (float) a.getAnimatedValue();
            driverMarker.setPosition(new LatLng(
                    start.latitude + (target.latitude - start.latitude) * t,
                    start.longitude + (target.longitude - start.longitude) * t));
            // Adding 360 before the modulo keeps the angle non-negative when the turn is negative.
            // Example: starting at 5 and turning -20, t=1 gives (5 - 20 + 360) % 360 = 345.
            driverMarker.setRotation((fromRotation + turn * t + 360f) % 360f);
        });
        driverAnimator.start();
    }

    /**
     * Posted so that it runs after layout, and skipped while the view has zero width or height,
     * since bounds-based camera updates need a measured view. With a driver, it fits both points;
     * without one, it zooms to 16 on the destination.
     */
    private void centerOnRoute(boolean animate) {
        if (googleMap == null || !valid(destinationLatitude, destinationLongitude)) return;
        LatLng destination = new LatLng(destinationLatitude, destinationLongitude);
        post(() -> {
            if (released || googleMap == null) return;
            if (getWidth() <= 0 || getHeight() <= 0) return;
            if (!valid(driverLatitude, driverLongitude)) {
                if (animate) googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(destination, 16));
                else googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(destination, 16));
                return;
            }
            LatLng driver = new LatLng(driverLatitude, driverLongitude);
            LatLngBounds bounds = new LatLngBounds.Builder().include(driver).include(destination).build();
            int usableHeight = Math.max(dp(80), getHeight() - topObstruction - bottomObstruction);
            // Padding is at most 72 dp and at most a quarter of the unobstructed height. Example
            // at density 2: height 1200 px with overlays 400 and 300 gives usable = 500, so
            // padding = min(144, 125) = 125 px.
            int padding = Math.min(dp(72), usableHeight / 4);
            if (animate) googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
            else googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
        });
    }

    /**
     * Returns early when released, in preview, already requesting, or when the map or either
     * endpoint is missing. force skips the back-off window and the cooldown, but not these checks.
     */
    private void requestStreetRoute(boolean force) {
        if (released || previewOnly || routeInFlight || googleMap == null || !valid(driverLatitude, driverLongitude)
                || !valid(destinationLatitude, destinationLongitude)) return;
        long now = System.currentTimeMillis();
        if (!force && now < nextRouteAttemptAt) return;
        if (!force && routeLine != null && now - lastRouteAt < ROUTE_REROUTE_COOLDOWN_MS) return;
        lastRouteAt = now;
        // Blocks further attempts while this request is pending; success resets it and failure
        // replaces it with the back-off time.
        nextRouteAttemptAt = now + ROUTE_REROUTE_COOLDOWN_MS;
        routeInFlight = true;
        // Captured so that a reply arriving after a destination change or a preview is discarded.
        final long generation = routeGeneration;
        // Locale.US keeps a dot as the decimal separator; seven decimals is about centimetre
        // precision.
        String path = String.format(java.util.Locale.US,
            "/api/road-route?originLat=%.7f&originLng=%.7f&destinationLat=%.7f&destinationLng=%.7f",
            driverLatitude, driverLongitude, destinationLatitude, destinationLongitude);
        api.get(path, (status, route, bytes, type) -> {
            // A stale reply leaves routeInFlight alone, because showRoute or showSchoolPreview
            // already reset it when they bumped the generation.
            if (released || generation != routeGeneration) return;
            routeInFlight = false;
            // Any non-2xx status or missing body counts as a failure. A server retryAfter, given
            // in seconds, is used when it is longer than the back-off, and scheduleRouteRetry
            // clamps the result to 60–300 s. Example: a second failure with retryAfter 30 gives
            // max(30000, 120000) = 120 s.
            if (status < 200 || status >= 300 || route == null) {
                String code = route == null ? "" : route.optString("code", "");
                showRouteWarning(code.equals("GOOGLE_QUOTA_EXCEEDED")
                        ? "Google route is temporarily busy. Retrying automatically; live GPS remains active."
                        : "Google road route is temporarily unavailable. Retrying automatically.");
                // Keep the last good Google polyline visible during transient outages.
                // If no route has ever loaded, report that no route info is available.
                if (routeLine == null && routeInfoListener != null) {
                    routeInfoListener.onRouteInfo(0d, -1L);
                }
                scheduleRouteRetry(Math.max((route == null ? 0L : route.optLong("retryAfter", 0L)) * 1_000L,
                        retryDelayMillis()));
                return;
            }
            // Success resets back-off and cancels any pending retry before distance and duration
            // are reported, with negatives clamped to zero.
            consecutiveRouteFailures = 0;
            nextRouteAttemptAt = 0L;
            main.removeCallbacks(routeRetry);
            routeWarning.setVisibility(GONE);
            long seconds = Math.max(0, route.optLong("durationSeconds", 0));
            double meters = Math.max(0, route.optDouble("distanceMeters", 0));
            if (routeInfoListener != null) routeInfoListener.onRouteInfo(meters, seconds);
            JSONArray points = route.optJSONArray("path");
            // Route info is reported even when the path is unusable; in that case the old line
            // stays on the map.
            if (points == null || points.length() < 2 || googleMap == null) return;
            PolylineOptions options = new PolylineOptions().color(Color.rgb(21, 94, 239))
                    .width(dp(6)).geodesic(false);
            ArrayList<LatLng> nextPoints = new ArrayList<>();
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            int validCount = 0;
            // Points without a valid lat and lng are skipped, and at least two good points are
            // needed before the old line is replaced.
            for (int i = 0; i < points.length(); i++) {
                JSONObject point = points.optJSONObject(i); if (point == null) continue;
                double lat = point.optDouble("lat", Double.NaN), lng = point.optDouble("lng", Double.NaN);
                if (valid(lat, lng)) { LatLng ll = new LatLng(lat, lng); options.add(ll); nextPoints.add(ll); bounds.include(ll); validCount++; }
            }
            if (validCount < 2) return;
            if (routeLine != null) routeLine.remove();
            routeLine = googleMap.addPolyline(options);
            // routePoints mirrors the drawn line and is what the deviation check measures against.
            routePoints.clear(); routePoints.addAll(nextPoints);
            LatLngBounds routeBounds = bounds.build();
            // Only in follow mode, and only once the view has a size, does the camera animate to
            // fit the whole route with 72 dp padding.
            post(() -> { if (!released && followDriver && googleMap != null && getWidth() > 0 && getHeight() > 0) googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(routeBounds, dp(72))); });
        });
    }

    /**
     * Increments the failure count, capped at 4, so each call counts as one failure, and doubles
     * the base delay: 1 gives 60 s, 2 gives 120 s, 3 gives 240 s, and 4 gives 480 s cut to 300 s.
     */
    private long retryDelayMillis() {
        consecutiveRouteFailures = Math.min(consecutiveRouteFailures + 1, 4);
        return Math.min(ROUTE_RETRY_MAX_MS,
                ROUTE_RETRY_BASE_MS * ((1L << (consecutiveRouteFailures - 1))));
    }

    /**
     * Clamps the delay to 60–300 s and records it in nextRouteAttemptAt, so driver updates do not
     * retry early. It replaces any pending retry, so at most one is queued.
     */
    private void scheduleRouteRetry(long delayMillis) {
        if (released) return;
        long safeDelay = Math.max(ROUTE_RETRY_BASE_MS,
                Math.min(ROUTE_RETRY_MAX_MS, delayMillis));
        nextRouteAttemptAt = System.currentTimeMillis() + safeDelay;
        main.removeCallbacks(routeRetry);
        main.postDelayed(routeRetry, safeDelay);
    }

    /**
     * Returns the smallest distance to any segment, or infinity with fewer than two points. It
     * stops as soon as a segment lies within the deviation threshold, so a small result proves the
     * driver is on the route rather than giving the exact minimum.
     */
    private double distanceFromRouteMeters(double lat, double lng) {
        if (routePoints.size() < 2) return Double.POSITIVE_INFINITY;
        double best = Double.POSITIVE_INFINITY;
        for (int i = 1; i < routePoints.size(); i++) {
            best = Math.min(best, distanceToSegmentMeters(lat, lng, routePoints.get(i - 1), routePoints.get(i)));
            if (best <= ROUTE_DEVIATION_METERS) return best;
        }
        return best;
    }

    /**
     * Projects onto a flat local plane centred on the point, using 111,320 m per degree. Longitude
     * is scaled by cos(latitude), with a floor of 1 m near the poles. With the point at the
     * origin, the nearest point is A + t(B - A), where t = -(A·d)/|d|² clamped to [0, 1]. Segments
     * under 1 cm count as the point A.
     */
    private static double distanceToSegmentMeters(double lat, double lng, LatLng a, LatLng b) {
        double metersPerDegreeLng = Math.max(1d, 111_320d * Math.cos(Math.toRadians(lat)));
        double aX = (a.longitude - lng) * metersPerDegreeLng;
        double aY = (a.latitude - lat) * 111_320d;
        double bX = (b.longitude - lng) * metersPerDegreeLng;
        double bY = (b.latitude - lat) * 111_320d;
        double dx = bX - aX, dy = bY - aY;
        double squared = dx * dx + dy * dy;
        if (squared <= .0001d) return Math.hypot(aX, aY);
        double t = Math.max(0, Math.min(1, -((aX * dx) + (aY * dy)) / squared));
        return Math.hypot(aX + t * dx, aY + t * dy);
    }

    /**
     * Rejects NaN, infinite or out-of-range values, as well as anything within 1e-6 degrees of (0,
     * 0), so such points are never drawn or routed to.
     */
    private static boolean valid(double lat, double lng) {
        return Double.isFinite(lat) && Double.isFinite(lng) && lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180 && (Math.abs(lat) > .000001 || Math.abs(lng) > .000001);
    }
    /**
     * Converts dp to whole pixels using the display density, rounded to the nearest pixel.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
