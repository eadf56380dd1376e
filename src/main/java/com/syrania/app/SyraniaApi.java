/*
 * Connects the app to its backend over HTTP and runs the sign-in steps that supply the credentials
 * for those calls. bootstrap sets up Firebase from a cached or fetched config, signInGoogle trades
 * a Credential Manager Google ID token for a Firebase sign-in, and ensureDeviceSession creates or
 * checks a device session token under /api/auth/session. The request methods pass through request,
 * which adds a Firebase ID token, and raw, which does the HTTP exchange on a worker pool and hands
 * results back on the main thread. Shared state lives in the "syrania_native" preferences
 * (firebase_config, id_token, device_session, device_session_uid) and in the endingSession flag. A
 * 409 reply with code SESSION_REPLACED clears local sign-in state, stops location tracking and
 * broadcasts ACTION_SESSION_REPLACED.
 */
package com.syrania.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class SyraniaApi implements ConnectionInviteFlow.Transport {
    /**
     * status is 0 when no response code was read; body is the parsed JSON, an object with an
     * "items" array for array replies, or an object with an "error" message after an exception;
     * bytes holds the raw response body.
     */
    interface Callback { void done(int status, JSONObject body, byte[] bytes, String contentType); }
    /**
     * ok reports success; message is empty on success and otherwise a text meant for the user.
     */
    interface Ready { void done(boolean ok, String message); }

    // The syrania.api.base system property points the app at another backend, such as the local stand-in.
    static final String BASE = System.getProperty("syrania.api.base", "https://backend.example");
    /**
     * Broadcast by sessionReplaced, limited to this app's own package.
     */
    static final String ACTION_SESSION_REPLACED = "com.syrania.app.SESSION_REPLACED";
    /**
     * Default pool for requests no other pool claims; it is also the executor for Credential
     * Manager callbacks, which is why those callbacks hop back to the main thread.
     */
    private static final ExecutorService io = Executors.newFixedThreadPool(4);
    private static final ExecutorService tripIo = Executors.newFixedThreadPool(2);
    private static final ExecutorService gpsIo = Executors.newFixedThreadPool(2);
    private static final ExecutorService startupIo = Executors.newFixedThreadPool(2);
    private static final ExecutorService paymentIo = Executors.newFixedThreadPool(2);
    private final Context context;
    private final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Set by endDeviceSession and cleared by ensureDeviceSession; while it is true, a
     * SESSION_REPLACED reply does not trigger sessionReplaced.
     */
    private boolean endingSession;

    /**
     * Keeps only the application context, so this object does not hold on to an Activity passed
     * in.
     */
    SyraniaApi(Context context) { this.context = context.getApplicationContext(); }

    /**
     * Returns true when a FirebaseApp already exists or when the config that bootstrap cached can
     * build one. A missing cache or a config without apiKey, appId or projectId throws during
     * parsing, and the method then returns false.
     */
    static boolean ensureFirebaseFromCache(Context context) {
        if (!FirebaseApp.getApps(context).isEmpty()) return true;
        try {
            JSONObject cfg = new JSONObject(context.getSharedPreferences("syrania_native", Context.MODE_PRIVATE).getString("firebase_config", ""));
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApiKey(cfg.getString("apiKey")).setApplicationId(cfg.getString("appId"))
                    .setProjectId(cfg.getString("projectId")).setStorageBucket(cfg.optString("storageBucket", null))
                    .setGcmSenderId(cfg.optString("messagingSenderId", null)).build();
            FirebaseApp.initializeApp(context, options);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * In both branches ready runs on the main thread: directly through main.post, or through raw,
     * which posts its callback there. The config fetch sends no token and uses shorter timeouts (6
     * s connect, 8 s read).
     */
    void bootstrap(Ready ready) {
        if (ensureFirebaseFromCache(context)) {
            main.post(() -> ready.done(true, ""));
            return;
        }
        raw("GET", "/api/firebase-config", null, null, false, 6000, 8000, (status, body, bytes, type) -> {
            if (status < 200 || status >= 300 || body == null) {
                ready.done(false, "Syrania authentication is unavailable.");
                return;
            }
            try {
                FirebaseOptions options = new FirebaseOptions.Builder()
                        .setApiKey(body.getString("apiKey")).setApplicationId(body.getString("appId"))
                        .setProjectId(body.getString("projectId")).setStorageBucket(body.optString("storageBucket", null))
                        .setGcmSenderId(body.optString("messagingSenderId", null)).build();
                FirebaseApp.initializeApp(context, options);
                // The config is cached only after initialization has succeeded, so a later launch
                // can use ensureFirebaseFromCache without going to the network.
                context.getSharedPreferences("syrania_native", Context.MODE_PRIVATE).edit().putString("firebase_config", body.toString()).apply();
                ready.done(true, "");
            } catch (Exception e) {
                ready.done(false, "Unable to initialize secure login.");
            }
        });
    }

    FirebaseAuth auth() { return FirebaseAuth.getInstance(); }

    void signInGoogle(Activity activity, Ready ready) {
        signInGoogle(activity, ready, true);
    }

    /**
     * retryAfterCredentialReset allows at most one pass of clearing the credential state and
     * asking again.
     */
    private void signInGoogle(Activity activity, Ready ready, boolean retryAfterCredentialReset) {
        GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(activity.getString(R.string.default_web_client_id)).build();
        GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(option).build();
        CredentialManager.create(activity).getCredentialAsync(activity, request, new CancellationSignal(), io, new CredentialManagerCallback<>() {
            @Override public void onResult(GetCredentialResponse response) {
                Credential credential = response.getCredential();
                // Only a Google ID token credential is accepted; any other credential type is
                // reported as no account being chosen.
                if (!(credential instanceof CustomCredential) || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                    main.post(() -> ready.done(false, "Google account was not selected."));
                    return;
                }
                try {
                    GoogleIdTokenCredential googleCredential = GoogleIdTokenCredential.createFrom(((CustomCredential) credential).getData());
                    AuthCredential authCredential = GoogleAuthProvider.getCredential(googleCredential.getIdToken(), null);
                    // On success, refreshToken caches the Firebase ID token before ready reports
                    // ok, so the next request already has a token.
                    activity.runOnUiThread(() -> auth().signInWithCredential(authCredential)
                            .addOnSuccessListener(r -> refreshToken(ready))
                            .addOnFailureListener(e -> ready.done(false, e.getMessage() == null ? "Google sign-in failed." : e.getMessage())));
                } catch (Exception e) {
                    main.post(() -> ready.done(false, "Unable to verify the selected Google account."));
                }
            }
            @Override public void onError(GetCredentialException e) {
                // A stale saved account is cleared once, then the picker is shown again.
                if (retryAfterCredentialReset && isGoogleReauthFailure(e)) {
                    // The second attempt passes false, so a repeated reauth failure is reported to
                    // the user instead of looping.
                    clearCredentialProviderState(() -> signInGoogle(activity, ready, false));
                    return;
                }
                String message = e.getLocalizedMessage();
                main.post(() -> ready.done(false, isGoogleReauthFailure(e)
                        ? "Google could not refresh the saved account. Please choose the account again."
                        : message == null ? "Google sign-in was cancelled." : message));
            }
        });
    }

    private boolean isGoogleReauthFailure(GetCredentialException error) {
        // String.valueOf turns a null message into "null", so a missing message just fails every
        // substring check.
        String message = String.valueOf(error.getLocalizedMessage()).toLowerCase(java.util.Locale.US);
        return message.contains("reauth failed") || message.contains("account reauth") || message.contains("[16]");
    }

    /**
     * done runs on the main thread whether clearing succeeds or fails, so callers go on either
     * way.
     */
    private void clearCredentialProviderState(Runnable done) {
        CredentialManager.create(context).clearCredentialStateAsync(
                new ClearCredentialStateRequest(),
                new CancellationSignal(),
                io,
                new CredentialManagerCallback<>() {
                    @Override public void onResult(Void result) { main.post(done); }
                    @Override public void onError(ClearCredentialException error) { main.post(done); }
                });
    }

    void refreshToken(Ready ready) {
        FirebaseUser user = auth().getCurrentUser();
        // ready runs at once here, but inside a Firebase task listener on the later paths.
        if (user == null) { ready.done(false, "Sign in required."); return; }
        user.getIdToken(false).addOnSuccessListener(result -> { cacheToken(result.getToken()); ready.done(true, ""); })
                .addOnFailureListener(e -> ready.done(false, "Unable to verify account."));
    }

    /**
     * With signedIn true a new session is always created by POST. Otherwise a stored token is
     * reused without any network call only if it belongs to the current uid and is 64 lowercase
     * hex characters. If not, a GET checks the session first and a 2xx reply leads to a POST for a
     * new one; for example, after a change of uid the flow is GET, then POST.
     */
    void ensureDeviceSession(boolean signedIn, Ready ready) {
        // Turns session replacement detection back on after an earlier endDeviceSession.
        endingSession = false;
        FirebaseUser user = auth().getCurrentUser();
        if (user == null) { ready.done(false, "Sign in required."); return; }
        SharedPreferences prefs = context.getSharedPreferences("syrania_native", Context.MODE_PRIVATE);
        String cached = prefs.getString("device_session", "");
        if (!signedIn && user.getUid().equals(prefs.getString("device_session_uid", "")) && cached.matches("[a-f0-9]{64}")) {
            ready.done(true, "");
            return;
        }
        Runnable create = () -> post("/api/auth/session", new JSONObject(), (status, body, bytes, type) -> {
            String token = body == null ? "" : body.optString("sessionToken", "");
            if (status >= 200 && status < 300 && token.matches("[a-f0-9]{64}")) {
                // The uid is stored alongside the token so a different user signing in never
                // reuses it.
                prefs.edit().putString("device_session", token).putString("device_session_uid", user.getUid()).apply();
                ready.done(true, "");
            } else {
                ready.done(false, "Unable to start a secure device session.");
            }
        });
        if (signedIn) { create.run(); return; }
        get("/api/auth/session", (status, body, bytes, type) -> {
            if (status >= 200 && status < 300) create.run();
            else ready.done(false, status == 409
                    ? "This account was signed in on another device."
                    : "Unable to verify this device session.");
        });
    }

    /**
     * ready always reports ok, and local session and credential state are cleared whether the
     * DELETE succeeds, fails, or the ID token cannot be fetched. Because the preferences are
     * cleared only after the reply, raw still sends the stored session header with the DELETE.
     */
    void endDeviceSession(Ready ready) {
        endingSession = true;
        FirebaseUser user = FirebaseApp.getApps(context).isEmpty() ? null : auth().getCurrentUser();
        SharedPreferences prefs = context.getSharedPreferences("syrania_native", Context.MODE_PRIVATE);
        String token = prefs.getString("device_session", "");
        if (user == null || token.isEmpty()) { clearDeviceSession(); clearCredentialProviderState(() -> ready.done(true, "")); return; }
        user.getIdToken(false).addOnSuccessListener(result -> raw("DELETE", "/api/auth/session", null, result.getToken(), false, 4000, 6000,
                (status, body, bytes, type) -> { clearDeviceSession(); clearCredentialProviderState(() -> ready.done(true, "")); }))
                .addOnFailureListener(e -> { clearDeviceSession(); clearCredentialProviderState(() -> ready.done(true, "")); });
    }

    private void clearDeviceSession() {
        context.getSharedPreferences("syrania_native", Context.MODE_PRIVATE).edit().remove("device_session").remove("device_session_uid").apply();
    }

    /**
     * Clears the session before anything else and sets session_replaced_notice, which other parts
     * of the app can read to explain the sign-out.
     */
    private void sessionReplaced() {
        clearDeviceSession();
        SharedPreferences prefs = context.getSharedPreferences("syrania_native", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("session_replaced_notice", true).apply();
        // FirebaseAuth.getInstance needs a default FirebaseApp, so sign-out is skipped when none
        // exists.
        if (!FirebaseApp.getApps(context).isEmpty()) auth().signOut();
        clearCredentialProviderState(() -> {});
        context.stopService(new Intent(context, LocationTrackingService.class));
        Intent intent = new Intent(ACTION_SESSION_REPLACED);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public void get(String path, Callback callback) {
        // Live trip and GPS reads get a unique query parameter so no cache serves stale data.
        if (path.startsWith("/api/live-trip") || path.startsWith("/api/gps")) {
            // For example, /api/gps?id=3 becomes /api/gps?id=3&_syrania_sync=1700000000000.
            path += (path.contains("?") ? "&" : "?") + "_syrania_sync=" + System.currentTimeMillis();
        }
        request("GET", path, null, callback);
    }
    public void post(String path, JSONObject body, Callback callback) { request("POST", path, body, callback); }
    void put(String path, JSONObject body, Callback callback) { request("PUT", path, body, callback); }
    void patch(String path, JSONObject body, Callback callback) { request("PATCH", path, body, callback); }
    /**
     * Image loads send no Firebase token, though paths under /api/ still carry the session header
     * added in raw.
     */
    void image(String path, Callback callback) { raw("GET", path, null, null, false, callback); }

    /**
     * With no FirebaseApp or no signed-in user, the request goes out without a token. If fetching
     * the token fails, the last cached id_token is used instead; when that is empty, raw leaves
     * out the Authorization header.
     */
    private void request(String method, String path, JSONObject body, Callback callback) {
        FirebaseUser user = FirebaseApp.getApps(context).isEmpty() ? null : auth().getCurrentUser();
        if (user == null) { raw(method, path, body, null, false, callback); return; }
        user.getIdToken(false).addOnSuccessListener(result -> {
            cacheToken(result.getToken());
            raw(method, path, body, result.getToken(), true, callback);
        }).addOnFailureListener(e -> raw(method, path, body, cachedToken(context), true, callback));
    }

    /**
     * Default timeouts are 10 s to connect and 18 s to read.
     */
    private void raw(String method, String path, JSONObject body, String token, boolean retryAuth, Callback callback) { raw(method, path, body, token, retryAuth, 10000, 18000, callback); }

    private void raw(String method, String path, JSONObject body, String token, boolean retryAuth,
            int connectTimeoutMs, int readTimeoutMs, Callback callback) {
        // Separate pools keep checkout, startup, trip and GPS traffic from blocking each other.
        ExecutorService queue = path.equals("/api/subscription/checkout") ? paymentIo
                : (path.equals("/api/account") || path.equals("/api/subscription?view=home")) ? startupIo
                : TripRuntimePolicy.isTripRequest(path) ? tripIo : path.startsWith("/api/gps") ? gpsIo : io;
        queue.execute(() -> {
            int status = 0;
            byte[] bytes = new byte[0];
            String type = "";
            JSONObject json = null;
            String session = "";
            try {
                // Paths starting with "http" are used as full URLs; anything else is appended to
                // BASE.
                HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : BASE + path).openConnection();
                c.setRequestMethod(method);
                c.setConnectTimeout(connectTimeoutMs);
                c.setReadTimeout(readTimeoutMs);
                c.setUseCaches(false);
                c.setRequestProperty("Accept", "application/json, image/*");
                c.setRequestProperty("User-Agent", "SyraniaNative/0.6 Android");
                if (method.equals("GET")) {
                    c.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0");
                    c.setRequestProperty("Pragma", "no-cache");
                }
                if (token != null && !token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
                // The session is sent only on /api/ paths. It is reset to "" otherwise, so the
                // later replacement check compares against what was actually sent.
                session = context.getSharedPreferences("syrania_native", Context.MODE_PRIVATE).getString("device_session", "");
                if (path.startsWith("/api/") && session != null && !session.isEmpty()) {
                    c.setRequestProperty("X-Syrania-Session", session);
                } else {
                    session = "";
                }
                if (body != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
                }
                status = c.getResponseCode();
                type = String.valueOf(c.getContentType());
                // For codes of 400 and up the body comes from the error stream, so server error
                // JSON still reaches the callback.
                InputStream stream = status >= 400 ? c.getErrorStream() : c.getInputStream();
                if (stream != null) {
                    try (InputStream in = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[8192]; int read;
                        while ((read = in.read(buffer)) >= 0) out.write(buffer, 0, read);
                        bytes = out.toByteArray();
                    }
                }
                String text = new String(bytes, StandardCharsets.UTF_8).trim();
                if (type.contains("json") || text.startsWith("{") || text.startsWith("[")) {
                    // An array reply such as "[1,2]" becomes {"items":[1,2]}, so callers always
                    // get a JSONObject. A JSON content type with text that is neither an object
                    // nor an array leaves json null.
                    json = text.startsWith("[") ? new JSONObject().put("items", new JSONArray(text)) : text.startsWith("{") ? new JSONObject(text) : null;
                }
            } catch (Exception e) {
                // If the failure comes after getResponseCode, status keeps the real code while
                // json becomes the error object.
                try { json = new JSONObject().put("error", e.getMessage() == null ? "Network unavailable" : e.getMessage()); } catch (Exception ignored) {}
            }
            int finalStatus = status; byte[] finalBytes = bytes; String finalType = type; JSONObject finalJson = json; String expectedSession = session;
            main.post(() -> {
                // Only react to a replaced session if the request was sent with the session still stored now.
                String currentSession = context.getSharedPreferences("syrania_native", Context.MODE_PRIVATE).getString("device_session", "");
                // sessionReplaced runs before the callback, so the callback already sees the
                // cleared preferences.
                if (!endingSession && expectedSession.equals(currentSession) && finalStatus == 409 && finalJson != null && "SESSION_REPLACED".equals(finalJson.optString("code"))) {
                    sessionReplaced();
                }
                callback.done(finalStatus, finalJson, finalBytes, finalType);
            });
        });
    }

    private void cacheToken(String token) {
        // A null token leaves the previous cached value in place.
        if (token != null) context.getSharedPreferences("syrania_native", Context.MODE_PRIVATE).edit().putString("id_token", token).apply();
    }

    /**
     * Static so code without an instance can read it; returns "" if no token has been cached.
     */
    static String cachedToken(Context context) { return context.getSharedPreferences("syrania_native", Context.MODE_PRIVATE).getString("id_token", ""); }
}
