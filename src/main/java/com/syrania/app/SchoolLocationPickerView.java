/*
 * Embeds a WebView that runs an inline Google Maps page with a fixed centre pin, and bridges it to
 * Android code that picks a school location. Requests made before the page is up (pin, hint,
 * suggestion query, selection or search) are kept in fields, and the flush methods send them with
 * evaluateJavascript once the page calls ready(). The page answers through the SyraniaNative
 * bridge, whose callbacks post to the UI thread and pass pins on to Listener. Suggestion replies
 * carry a request counter, so only the newest query reaches its one-shot callback. release() ends
 * the view's life, and most entry points return early after it.
 */
package com.syrania.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.location.Address;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Google Places/Maps picker for choosing a school location. */
final class SchoolLocationPickerView extends FrameLayout {
    /**
     * Receives each resolved pin with its address and place id; the id is an empty string when no
     * Google place applies, as for a coordinate-only selection in flushSelection.
     */
    interface Listener {
        void onPinChanged(double latitude, double longitude, String address, String placeId);
    }

    /**
     * One-shot callback: suggest stores it and it is cleared as soon as a list is delivered, so
     * each suggest call gets at most one answer.
     */
    interface SuggestionsListener {
        void onSuggestions(List<Suggestion> suggestions);
    }

    /**
     * A search result row; Google rows carry a placeId with NaN coordinates, while coordinate rows
     * have an empty placeId, and flushSelection chooses its path by which of the two is present.
     */
    static final class Suggestion {
        final String title;
        final String address;
        final double latitude;
        final double longitude;
        final String placeId;

        /**
         * Coordinate-only form, which leaves placeId empty.
         */
        Suggestion(String title, String address, double latitude, double longitude) {
            this(title, address, latitude, longitude, "");
        }

        Suggestion(String title, String address, double latitude, double longitude, String placeId) {
            this.title = title;
            this.address = address;
            this.latitude = latitude;
            this.longitude = longitude;
            // Null is turned into an empty string so callers can test isEmpty() without a null
            // check.
            this.placeId = placeId == null ? "" : placeId;
        }
    }

    private final Context context;
    private final Listener listener;
    private final WebView webView;
    private final TextView message;
    /**
     * Set only by the page's ready() callback; until then every flush method returns early and
     * requests wait in the pending fields below.
     */
    private boolean ready;
    private boolean compact;
    /**
     * Set by release(); the entry points and some bridge callbacks check it so nothing more is
     * sent to the destroyed WebView.
     */
    private boolean released;
    private String selectedPlaceName = "";
    private String selectedPlaceId = "";
    /**
     * Holds a typed query until the map is ready; search and selectSuggestion each clear the
     * other's pending request, so only the latest one runs.
     */
    private String pendingSearch = "";
    private SuggestionsListener suggestionCallback;
    private String suggestionQuery = "";
    /**
     * Incremented on each suggest call and passed to the page; replies with an older number are
     * dropped, so a slow answer for "sc" cannot overwrite the one for "sch".
     */
    private int suggestionRequest;
    private Suggestion pendingSelection;
    private Runnable resolvingListener;
    /**
     * NaN means no pin is queued; valid() rejects NaN, so flushPin then sends nothing.
     */
    private double pendingLatitude = Double.NaN;
    private double pendingLongitude = Double.NaN;
    private String pickerHint = "Move the map until the exact location is under the pin";

    SchoolLocationPickerView(Context context, Listener listener) {
        super(context);
        this.context = context.getApplicationContext();
        this.listener = listener;
        setBackgroundColor(Color.rgb(229, 238, 245));
        setClipToOutline(true);
        // The outline together with setClipToOutline clips the map to rounded corners of 18dp.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(18));
            }
        });

        webView = new WebView(context);
        // When not compact, a touch on the map asks the parent not to intercept until the finger
        // lifts or the gesture is cancelled, so a scrolling parent does not take over map drags;
        // returning false still lets the WebView handle the event.
        webView.setOnTouchListener((view, event) -> {
            if (!compact && view.getParent() != null) {
                int action = event.getActionMasked();
                view.getParent().requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
            }
            return false;
        });
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setBackgroundColor(Color.rgb(229, 238, 245));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // The page gets no file or content URIs, no device location and no plain-HTTP
        // subresources.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setGeolocationEnabled(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setUserAgentString(settings.getUserAgentString() + " SyraniaLocationPicker/1.0");
        // Returning true for every navigation keeps the WebView on the loaded picker page, so
        // links never replace it.
        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }
        });

        message = new TextView(context);
        message.setText("Loading Google Maps…");
        message.setTextColor(Color.rgb(21, 51, 93));
        message.setTextSize(12);
        message.setGravity(Gravity.CENTER);
        message.setPadding(dp(14), dp(10), dp(14), dp(10));
        message.setBackground(SyraniaViews.bg(Color.argb(240, 255, 255, 255), dp(12), 0, 0));

        // Bridge object exposed to the page as SyraniaNative. Its methods run on a WebView thread,
        // so most of them post to the UI thread before they touch views or fields.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface public void error(String value) {
                post(() -> {
                    message.setText(value == null || value.isEmpty() ? "Google Maps is unavailable" : value);
                    message.setVisibility(View.VISIBLE);
                });
            }

            // Main pin report from the page: the trimmed title becomes selectedPlaceName, and the
            // coordinates are kept as pending so a later flushPin re-sends this same point with
            // its name and id. Ignored after release.
            @JavascriptInterface public void namedPin(double lat, double lng, String address, String placeId, String title) {
                post(() -> {
                    if (released) return;
                    selectedPlaceName = title == null ? "" : title.trim();
                    selectedPlaceId = placeId == null ? "" : placeId;
                    pendingLatitude = lat;
                    pendingLongitude = lng;
                    if (listener != null) listener.onPinChanged(lat, lng, address, selectedPlaceId);
                });
            }

            // Stores the coordinates without posting, then dispatchPin trims the address and posts
            // the listener call.
            @JavascriptInterface public void pin(double lat, double lng, String address, String placeId) {
                pendingLatitude = lat;
                pendingLongitude = lng;
                dispatchPin(lat, lng, address, placeId);
            }
            // The page has finished setting up the map. This hides the loading message and then
            // pushes everything queued before readiness, in order: pin, hint and compact state,
            // pending suggestion query, then the pending selection or search.
            @JavascriptInterface public void ready() {
                post(() -> {
                    ready = true;
                    message.setVisibility(View.GONE);
                    flushPin();
                    updateHint();
                    flushSuggestion();
                    flushSelection();
                });
            }
            // The page started resolving a new position after a drag, click or search, which lets
            // the host show a busy state.
            @JavascriptInterface public void resolving() {
                post(() -> {
                    if (!released && resolvingListener != null) resolvingListener.run();
                });
            }
            @JavascriptInterface public void searchError() {
                post(() -> {
                    message.setText("Place not found. Add the city or barangay and try again.");
                    message.setVisibility(View.VISIBLE);
                    // The not-found message hides after 2.2 seconds, but only while ready, so a
                    // load error shown in the same view stays visible.
                    postDelayed(() -> { if (ready) message.setVisibility(View.GONE); }, 2200);
                });
            }
            // The request number travels with the JSON so stale lists can be discarded on the UI
            // thread.
            @JavascriptInterface public void suggestions(int request, String json) {
                post(() -> deliverGoogleSuggestions(request, json));
            }
        }, "SyraniaNative");
        addView(webView, new LayoutParams(-1, -1));
        addView(message, new LayoutParams(-2, -2, Gravity.CENTER));
        // Loads the inline page against an HTTPS base URL; the page's relative fetch of its maps
        // configuration resolves against that base.
        webView.loadDataWithBaseURL("https://app.example/", HTML, "text/html", "UTF-8", null);
    }

    void setResolvingListener(Runnable listener) {
        resolvingListener = listener;
    }

    String selectedPlaceName() {
        return selectedPlaceName;
    }

    /**
     * Clears every queued selection in Java and tells the page to drop its selected place and bump
     * its revision, so a late result from an older lookup is ignored.
     */
    void cancelSelection() {
        pendingSearch = "";
        pendingSelection = null;
        selectedPlaceName = "";
        selectedPlaceId = "";
        pendingLatitude = Double.NaN;
        pendingLongitude = Double.NaN;
        if (ready) webView.evaluateJavascript("window.cancelSchoolSelection&&window.cancelSchoolSelection()", null);
    }

    /** Apply a named school pin. */
    void setSchoolPin(double lat, double lng, String name, String placeId) {
        // Name and id are stored first because flushPin sends them with the coordinates; the page
        // keeps them as its selected place, so later drags within 150 m keep this name.
        selectedPlaceName = name == null ? "" : name;
        selectedPlaceId = placeId == null ? "" : placeId;
        setPin(lat, lng);
    }

    /** Apply an externally geocoded pin. */
    void setPin(double lat, double lng) {
        // Invalid coordinates, including 0,0, leave any queued pin unchanged.
        if (!valid(lat, lng)) return;
        pendingLatitude = lat;
        pendingLongitude = lng;
        flushPin();
    }

    void setHint(String hint) {
        // Null or blank input restores the default hint; updateHint applies the text once the page
        // is ready.
        pickerHint = hint == null || hint.trim().isEmpty()
                ? "Move the map until the exact location is under the pin"
                : hint.trim();
        updateHint();
    }

    /**
     * A chosen suggestion replaces any pending search and is sent at once if ready, otherwise when
     * the page calls ready().
     */
    void selectSuggestion(Suggestion suggestion) {
        if (released || suggestion == null) return;
        pendingSearch = "";
        pendingSelection = suggestion;
        flushSelection();
    }

    void suggest(String query, SuggestionsListener callback) {
        // A query with fewer than two trimmed characters, such as " a ", is answered at once with
        // an empty list, without bumping suggestionRequest.
        if (released || query == null || query.trim().length() < 2 || callback == null) {
            if (callback != null) callback.onSuggestions(new ArrayList<>());
            return;
        }
        suggestionQuery = query.trim();
        // Bumping the counter makes any reply still in flight stale; the previous callback is
        // replaced and will never be called.
        suggestionRequest++;
        suggestionCallback = callback;
        flushSuggestion();
    }

    void search(String query) {
        if (released || query == null || query.trim().isEmpty()) return;
        pendingSelection = null;
        pendingSearch = query.trim();
        flushSelection();
    }

    /**
     * Runs one queued request. A selection takes precedence over a search, and each request is
     * consumed before it is sent, so it runs once.
     */
    private void flushSelection() {
        if (!ready || released) return;
        Suggestion selection = pendingSelection;
        if (selection != null) {
            pendingSelection = null;
            // The page resolves Google suggestions from its placeCache or by geocoding the id, and
            // the resulting pin comes back through namedPin.
            if (!selection.placeId.isEmpty()) {
                webView.evaluateJavascript("window.selectGooglePlace&&window.selectGooglePlace("
                        + JSONObject.quote(selection.placeId) + ")", null);
                return;
            }
            // A coordinate suggestion with invalid coordinates is dropped; it has already been
            // cleared from pendingSelection.
            if (!valid(selection.latitude, selection.longitude)) return;
            // A coordinate row pins directly, and the listener is notified here because the page's
            // setSchoolPin moves the map quietly and does not report back.
            setSchoolPin(selection.latitude, selection.longitude, selection.title, "");
            if (listener != null) listener.onPinChanged(selection.latitude, selection.longitude, selection.address, "");
            return;
        }
        if (!pendingSearch.isEmpty()) {
            String next = pendingSearch;
            pendingSearch = "";
            // JSONObject.quote produces a quoted, escaped string literal, so quotes or backslashes
            // in the query cannot end the script's string.
            webView.evaluateJavascript("window.findSchool&&window.findSchool(" + JSONObject.quote(next) + ")", null);
        }
    }

    /**
     * Sets released before tearing down the WebView, so posted callbacks that check it return. The
     * WebView cannot be used again after destroy.
     */
    void release() {
        released = true;
        ready = false;
        webView.removeJavascriptInterface("SyraniaNative");
        webView.stopLoading();
        webView.loadUrl("about:blank");
        webView.destroy();
    }

    private void flushPin() {
        // While the page is not ready, the coordinates stay pending and ready() sends them.
        if (!ready || !valid(pendingLatitude, pendingLongitude)) return;
        // Locale.US keeps a dot as the decimal separator; seven decimals is about 1.1 cm of
        // latitude, so 14.5995 is sent as 14.5995000.
        webView.evaluateJavascript(String.format(Locale.US,
                "window.setSchoolPin&&window.setSchoolPin(%.7f,%.7f,%s,%s)",
                pendingLatitude, pendingLongitude, JSONObject.quote(selectedPlaceName), JSONObject.quote(selectedPlaceId)), null);
    }

    private void flushSuggestion() {
        // Nothing is sent until there is both a query and an unanswered callback; ready() replays
        // the latest query.
        if (!ready || suggestionCallback == null || suggestionQuery.isEmpty()) return;
        webView.evaluateJavascript("window.suggestPlaces&&window.suggestPlaces("
                + JSONObject.quote(suggestionQuery) + "," + suggestionRequest + ")", null);
    }

    void setCompact(boolean value) {
        compact = value;
        updateHint();
    }

    private void updateHint() {
        // Compact mode hides the hint and sets gestureHandling to none so the map cannot be moved;
        // otherwise the hint shows and 'greedy' lets one finger pan the map.
        if (!ready) return;
        webView.evaluateJavascript("document.getElementById('pickerHint').textContent="
                + JSONObject.quote(pickerHint) + ";document.getElementById('pickerHint').style.display="
                + JSONObject.quote(compact ? "none" : "block") + ";if(typeof map!=='undefined'&&map)map.setOptions({gestureHandling:"
                + JSONObject.quote(compact ? "none" : "greedy") + "});", null);
    }

    /**
     * A null address or place id becomes an empty string, and the listener runs on the UI thread.
     */
    private void dispatchPin(double lat, double lng, String address, String placeId) {
        String cleanAddress = address == null ? "" : address.trim();
        post(() -> {
            if (listener != null) listener.onPinChanged(lat, lng, cleanAddress, placeId == null ? "" : placeId);
        });
    }

    /**
     * Runs on the UI thread. Stale request numbers and already-answered callbacks are dropped.
     * Rows lacking a title or placeId are skipped, and malformed JSON still yields an answer, an
     * empty list, instead of none.
     */
    private void deliverGoogleSuggestions(final int request, final String json) {
        if (request != suggestionRequest || suggestionCallback == null) return;
        final ArrayList<Suggestion> results = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int index = 0; index < array.length(); index++) {
                JSONObject row = array.optJSONObject(index);
                if (row == null) continue;
                String title = row.optString("title", "").trim();
                String address = row.optString("address", "").trim();
                String placeId = row.optString("placeId", "").trim();
                if (!title.isEmpty() && !placeId.isEmpty())
                    results.add(new Suggestion(title, address, Double.NaN, Double.NaN, placeId));
            }
        } catch (Exception ignored) {
        }
        final SuggestionsListener callback = suggestionCallback;
        // The callback is cleared before posting, so a second reply for the same request finds
        // nothing to call.
        suggestionCallback = null;
        post(() -> callback.onSuggestions(results));
    }

    /**
     * Same staleness rules as deliverGoogleSuggestions, but fetches up to five OpenStreetMap rows
     * on a background thread; the check runs again on the UI thread after the network call because
     * a newer suggest may have started meanwhile.
     */
    private void loadFallbackSuggestions(final String input, final int request) {
        if (request != suggestionRequest || suggestionCallback == null) return;
        if (input.isEmpty()) {
            final SuggestionsListener callback = suggestionCallback;
            suggestionCallback = null;
            post(() -> callback.onSuggestions(new ArrayList<>()));
            return;
        }
        new Thread(() -> {
            final List<Suggestion> results = osmSuggestions(input, 5);
            post(() -> {
                if (request != suggestionRequest || suggestionCallback == null) return;
                SuggestionsListener callback = suggestionCallback;
                suggestionCallback = null;
                callback.onSuggestions(results);
            });
        }, "Syrania-place-suggestions").start();
    }

    /**
     * Prefers the first full address line. Otherwise it joins feature, street, sub-locality,
     * locality and admin area, skipping blanks and any part already in the label; feature "Rizal"
     * with locality "Rizal" yields just "Rizal".
     */
    private static String addressLabel(Address address) {
        if (address == null) return "";
        String line = address.getAddressLine(0);
        if (line != null && !line.trim().isEmpty()) return line.trim();
        StringBuilder label = new StringBuilder();
        String[] parts = {address.getFeatureName(), address.getThoroughfare(),
                address.getSubLocality(), address.getLocality(), address.getAdminArea()};
        for (String part : parts) {
            if (part == null || part.trim().isEmpty() || label.indexOf(part) >= 0) continue;
            if (label.length() > 0) label.append(", ");
            label.append(part.trim());
        }
        return label.toString();
    }

    /**
     * Reverse lookup at zoom 18, building level; any failure returns an empty string.
     */
    private static String osmReverse(double lat, double lng) {
        try {
            JSONObject json = openJson("https://nominatim.openstreetmap.org/reverse?format=jsonv2&zoom=18&addressdetails=1&lat="
                    + lat + "&lon=" + lng);
            return json.optString("display_name", "").trim();
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Single best match within the Philippines; a missing or non-numeric lat or lon makes
     * parseDouble throw, which returns null, as do an invalid point and an empty address.
     */
    private static PinResult osmSearch(String query) {
        try {
            JSONObject json = openArray("https://nominatim.openstreetmap.org/search?format=jsonv2&limit=1&countrycodes=ph&q="
                    + URLEncoder.encode(query, StandardCharsets.UTF_8.name())).optJSONObject(0);
            if (json == null) return null;
            double lat = Double.parseDouble(json.optString("lat", ""));
            double lng = Double.parseDouble(json.optString("lon", ""));
            String address = json.optString("display_name", "").trim();
            return valid(lat, lng) && !address.isEmpty() ? new PinResult(lat, lng, address) : null;
        } catch (Exception ignored) { return null; }
    }

    /**
     * The title falls back to the text before the first comma of display_name, so "Rizal High
     * School, Pasig, Metro Manila" gives "Rizal High School". A bad numeric field throws and ends
     * the loop, returning the rows gathered so far.
     */
    private static List<Suggestion> osmSuggestions(String query, int limit) {
        ArrayList<Suggestion> results = new ArrayList<>();
        try {
            JSONArray array = openArray("https://nominatim.openstreetmap.org/search?format=jsonv2&addressdetails=1&limit="
                    + limit + "&countrycodes=ph&q=" + URLEncoder.encode(query, StandardCharsets.UTF_8.name()));
            for (int index = 0; index < array.length() && results.size() < limit; index++) {
                JSONObject row = array.optJSONObject(index);
                if (row == null) continue;
                double lat = Double.parseDouble(row.optString("lat", ""));
                double lng = Double.parseDouble(row.optString("lon", ""));
                String address = row.optString("display_name", "").trim();
                String title = row.optString("name", "").trim();
                if (title.isEmpty()) {
                    int comma = address.indexOf(',');
                    title = comma > 0 ? address.substring(0, comma).trim() : address;
                }
                if (valid(lat, lng) && !address.isEmpty()) results.add(new Suggestion(title, address, lat, lng));
            }
        } catch (Exception ignored) {}
        return results;
    }

    private static JSONObject openJson(String url) throws Exception {
        return new JSONObject(open(url));
    }

    private static JSONArray openArray(String url) throws Exception {
        return new JSONArray(open(url));
    }

    /**
     * Blocking HTTP GET, so it must run off the UI thread. Connect and read each time out after 5
     * s. Reading stops once 256 KiB is collected, checked before each line, so the result can pass
     * that size by one line. Line breaks are dropped, which JSON parsing tolerates. The connection
     * is disconnected on every path.
     */
    private static String open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "Syrania-Android/0.12 (school location picker)");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder value = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null && value.length() < 256 * 1024) value.append(line);
            return value.toString();
        } finally { connection.disconnect(); }
    }

    /**
     * Besides the range checks, it rejects points within 1e-6 degrees of 0,0 on both axes, so 0,0
     * counts as no location.
     */
    private static boolean valid(double lat, double lng) {
        return Double.isFinite(lat) && Double.isFinite(lng) && lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180
                && (Math.abs(lat) > 1.0e-6 || Math.abs(lng) > 1.0e-6);
    }

    /**
     * Coordinates and address from osmSearch; the address is never null.
     */
    private static final class PinResult {
        final double latitude;
        final double longitude;
        final String address;

        PinResult(double latitude, double longitude, String address) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.address = address == null ? "" : address;
        }
    }
    /**
     * Converts dp to pixels with the display density, so 18dp at density 2.0 gives 36px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Inline page: boot fetches the key from the maps-config endpoint, then loads the Maps script,
     * whose callback init builds the map and calls SyraniaNative.ready. Each new resolve
     * increments revision, and async results whose captured revision is older are dropped. A drag
     * reverse-geocodes the centre 350 ms after the map goes idle. Code-driven moves set quiet so
     * the following idle does not report. A selected place keeps its name while the centre stays
     * within 150 m, measured with 111320 m per degree.
     */
    private static final String HTML = "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no\">\n<style>*{box-sizing:border-box}html,body,#map{width:100%;height:100%;margin:0;overflow:hidden}body{background:#e5eef5;font-family:Arial,sans-serif}#map{position:absolute;inset:0}.cross{position:absolute;z-index:5;left:50%;top:50%;width:34px;height:42px;transform:translate(-50%,-100%);pointer-events:none}.pin{position:absolute;left:7px;top:1px;width:20px;height:20px;border-radius:50% 50% 50% 0;background:#155eef;transform:rotate(-45deg);box-shadow:0 3px 8px #14335d55;border:3px solid white}.pin:after{content:'';position:absolute;width:6px;height:6px;border-radius:50%;background:white;left:4px;top:4px}.hint{position:absolute;z-index:5;left:10px;right:10px;bottom:10px;padding:8px 10px;border-radius:11px;background:#fffffff0;color:#15335d;text-align:center;font-size:10px;font-weight:700;box-shadow:0 3px 10px #15335d33}</style></head>\n<body><div id=\"map\"></div><div class=\"cross\"><i class=\"pin\"></i></div><div id=\"pickerHint\" class=\"hint\">Move the map until the exact location is under the pin</div>\n<script>\nlet map,geocoder,quiet=false,allowReport=false,timer,placesApi,placeCache={},revision=0,selectedPlace=null;\nfunction tellError(v){try{SyraniaNative.error(v)}catch(e){}}\nfunction beginResolve(){revision++;clearTimeout(timer);try{SyraniaNative.resolving()}catch(e){}return revision}\nfunction nearPlace(point){if(!selectedPlace)return false;const dy=(point.lat()-selectedPlace.lat)*111320,dx=(point.lng()-selectedPlace.lng)*111320*Math.cos(point.lat()*Math.PI/180);return Math.hypot(dx,dy)<=150}\nfunction emitPin(point,address,id,name,request){if(request!==revision)return;SyraniaNative.namedPin(point.lat(),point.lng(),address||'',id||'',name||address||'')}\nfunction placeName(result){return (result.address_components||[]).find(c=>(c.types||[]).some(t=>['school','establishment','point_of_interest','premise'].includes(t)))?.long_name||result.formatted_address||''}\nfunction report(point,known,request=beginResolve()){\n  const finish=first=>{if(request!==revision)return;if(!first){SyraniaNative.searchError();return}const keep=nearPlace(point);if(!keep)selectedPlace=null;emitPin(point,first.formatted_address,keep?selectedPlace.id:first.place_id,keep?selectedPlace.name:placeName(first),request)};\n  if(known){finish(known);return}\n  geocoder.geocode({location:point},(items,status)=>finish(status==='OK'&&items&&items.length?items[0]:null));\n}\nfunction useGeocode(first,request,name){\n  if(request!==revision)return;\n  const point=first.geometry.location;\n  selectedPlace={name:name||placeName(first),id:first.place_id||'',lat:point.lat(),lng:point.lng()};\n  quiet=true;allowReport=false;map.setCenter(point);map.setZoom(17);\n  emitPin(point,first.formatted_address,selectedPlace.id,selectedPlace.name,request);\n}\nfunction geocodeSelection(query,request,name){\n  geocoder.geocode(query,(items,status)=>{if(request!==revision)return;if(status!=='OK'||!items?.length){SyraniaNative.searchError();return}useGeocode(items[0],request,name)});\n}\nasync function boot(){try{const r=await fetch('/api/maps-config',{cache:'no-store'});if(!r.ok)throw new Error('Maps configuration unavailable');const d=await r.json();if(!d.key)throw new Error('Google Maps key missing');window.initSchoolPicker=init;const s=document.createElement('script');s.src='https://maps.googleapis.com/maps/api/js?key='+encodeURIComponent(d.key)+'&v=weekly&loading=async&callback=initSchoolPicker';s.async=true;s.onerror=()=>tellError('Google Maps failed to load');document.head.appendChild(s)}catch(e){tellError(e.message||'Google Maps unavailable')}}\nasync function init(){\n  geocoder=new google.maps.Geocoder();map=new google.maps.Map(document.getElementById('map'),{center:{lat:14.5995,lng:120.9842},zoom:15,disableDefaultUI:true,gestureHandling:'greedy',clickableIcons:true,mapTypeControl:false,streetViewControl:false,fullscreenControl:false});\n  map.addListener('dragstart',()=>{quiet=false;allowReport=true;beginResolve()});\n  map.addListener('idle',()=>{if(quiet){quiet=false;return}if(!allowReport)return;clearTimeout(timer);const request=revision;timer=setTimeout(()=>report(map.getCenter(),null,request),350)});\n  map.addListener('click',selectMapPoint);\n  // A slow Places library must not prevent dragging, pinning, or geocoder search.\n  try{SyraniaNative.ready()}catch(e){}\n  try{placesApi=await google.maps.importLibrary('places')}catch(e){}\n}\nasync function selectMapPoint(e){\n  if(!e.latLng)return;if(e.stop)e.stop();\n  const request=beginResolve();quiet=true;allowReport=false;map.setCenter(e.latLng);\n  if(e.placeId){\n    selectedPlace=null;\n    try{if(placesApi?.Place){await choosePrediction({placeId:e.placeId,toPlace:()=>new placesApi.Place({id:e.placeId})},request);return}}catch(error){}\n    if(request===revision)geocodeSelection({placeId:e.placeId},request);\n  }else report(e.latLng,null,request);\n}\nwindow.setSchoolPin=function(lat,lng,name,id){if(!map)return;revision++;clearTimeout(timer);selectedPlace=name?{name,id,lat:Number(lat),lng:Number(lng)}:null;quiet=true;allowReport=false;map.setCenter({lat:Number(lat),lng:Number(lng)});map.setZoom(17)};\nwindow.cancelSchoolSelection=function(){revision++;clearTimeout(timer);selectedPlace=null;allowReport=false};\nwindow.suggestPlaces=async function(query,request){\n  try{\n    if(!placesApi)throw 0;\n    const response=await placesApi.AutocompleteSuggestion.fetchAutocompleteSuggestions({input:String(query),includedRegionCodes:['ph']});\n    const out=[];\n    for(const item of (response.suggestions||[]).slice(0,5)){\n      const prediction=item.placePrediction;if(!prediction)continue;\n      const id=prediction.placeId,title=prediction.mainText?prediction.mainText.toString():prediction.text.toString(),address=prediction.text.toString();\n      placeCache[id]=prediction;out.push({title,address,placeId:id});\n    }\n    if(out.length){SyraniaNative.suggestions(request,JSON.stringify(out));return}\n  }catch(e){}\n  // Keep results selectable when Autocomplete (New) is unavailable.\n  geocoder.geocode({address:String(query),region:'PH'},(items,status)=>{\n    const out=[];\n    if(status==='OK')for(const first of (items||[]).slice(0,5)){\n      if(!first.place_id||!first.geometry?.location)continue;\n      placeCache[first.place_id]={geocode:first};\n      out.push({title:placeName(first),address:first.formatted_address,placeId:first.place_id});\n    }\n    SyraniaNative.suggestions(request,JSON.stringify(out));\n  });\n};\nasync function choosePrediction(prediction,request){\n  if(prediction.geocode){useGeocode(prediction.geocode,request);return}\n  const place=prediction.toPlace();await place.fetchFields({fields:['displayName','formattedAddress','location']});\n  if(request!==revision)return;if(!place.location)throw new Error('No location');\n  selectedPlace={name:place.displayName||place.formattedAddress||'',id:prediction.placeId,lat:place.location.lat(),lng:place.location.lng()};\n  quiet=true;allowReport=false;map.setCenter(place.location);map.setZoom(17);\n  emitPin(place.location,place.formattedAddress||place.displayName,selectedPlace.id,selectedPlace.name,request);\n}\nwindow.selectGooglePlace=async function(id){\n  const request=beginResolve(),prediction=placeCache[id];selectedPlace=null;\n  try{if(!prediction)throw 0;await choosePrediction(prediction,request)}\n  catch(e){if(request===revision)geocodeSelection({placeId:id},request,prediction?.mainText?.toString())}\n};\nwindow.findSchool=async function(query){\n  if(!map||!geocoder)return;const request=beginResolve();selectedPlace=null;\n  try{if(placesApi){const response=await placesApi.AutocompleteSuggestion.fetchAutocompleteSuggestions({input:String(query),includedRegionCodes:['ph']});const prediction=response.suggestions?.[0]?.placePrediction;if(prediction){await choosePrediction(prediction,request);return}}}catch(e){}\n  if(request===revision)geocodeSelection({address:String(query),region:'PH'},request);\n};\nboot();</script></body></html>\n";
}
