package com.syrania.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.syrania.backend.SyraniaBackend;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Test host: one backend stand-in for the run, the device's Google account, and waiting on the app. */
final class Host {
    /**
     * The class initialiser builds this once per JVM, and every test in that JVM shares its data.
     * That is why each test signs in with its own email.
     */
    static final SyraniaBackend backend = startBackend();

    private static SyraniaBackend startBackend() {
        // Port 0 lets the system choose a free port, and baseUrl() carries the one chosen.
        SyraniaBackend server = new SyraniaBackend(0);
        server.start();
        System.setProperty("syrania.api.base", server.baseUrl());
        allowPatch();
        return server;
    }

    /**
     * Android's HttpURLConnection sends PATCH (the driver profile edit); the JDK's refuses a method
     * it does not list, so PATCH takes the place of TRACE, which the app never sends.
     */
    private static void allowPatch() {
        try {
            java.lang.reflect.Field methods = HttpURLConnection.class.getDeclaredField("methods");
            methods.setAccessible(true);
            String[] listed = (String[]) methods.get(null);
            // This changes the JDK's shared list for the whole JVM, so TRACE is refused from here
            // on. With no TRACE entry, indexOf gives -1 and the store throws.
            listed[java.util.Arrays.asList(listed).indexOf("TRACE")] = "PATCH";
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fresh process: Firebase apps from earlier tests are dropped, the account is on the device. */
    static ActivityController<MainActivity> launch(String googleAccount) {
        FirebaseApp.clearInstancesForTest();
        if (googleAccount != null) {
            Shadows.shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(googleAccount, "com.google"));
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 15 s of wall-clock time, not looper time, because replies come from real
        // HTTP threads.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            // Idling runs posted main-thread work. The 15 ms sleep gives the backend and network
            // threads time between checks.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // A last idle runs whatever the change that met the condition posted.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's pending replies land. */
    static void settle() {
        long end = System.currentTimeMillis() + 700;
        // About 700 ms of real time pass with the looper idled throughout; nothing is checked.
        waitFor("replies", () -> System.currentTimeMillis() > end);
    }

    /** The app's API signed in as an email account with its own device session, as after sign-in. */
    static SyraniaApi signedIn(String email) {
        FirebaseApp.clearInstancesForTest();
        SyraniaApi api = new SyraniaApi(RuntimeEnvironment.getApplication());
        boolean[] done = new boolean[1];
        // Each step waits on its own success and then resets the flag, so a failing step times out
        // rather than passing on.
        api.bootstrap((ok, message) -> done[0] = ok);
        waitFor("bootstrap", () -> done[0]);
        done[0] = false;
        api.auth().createUserWithEmailAndPassword(email, "secret-" + email).addOnSuccessListener(result -> api.refreshToken((ok, message) -> done[0] = ok));
        waitFor("sign-in", () -> done[0]);
        done[0] = false;
        api.ensureDeviceSession(true, (ok, message) -> done[0] = ok);
        waitFor("device session", () -> done[0]);
        return api;
    }

    /** One call through the app's SyraniaApi: the reply's body with its status under "status". */
    static JSONObject call(SyraniaApi api, String method, String path, JSONObject body) {
        JSONObject[] reply = new JSONObject[1];
        SyraniaApi.Callback callback = (status, json, bytes, type) -> {
            // A missing body becomes an empty object, so every reply carries "status".
            try { reply[0] = (json == null ? new JSONObject() : json).put("status", status); } catch (Exception e) { throw new AssertionError(e); }
        };
        if (method.equals("GET")) api.get(path, callback);
        else if (method.equals("PATCH")) api.patch(path, body, callback);
        else api.post(path, body, callback);
        waitFor(method + " " + path, () -> reply[0] != null);
        return reply[0];
    }

    /** An unsigned ID token for another user, as the Firebase Auth stand-in makes them. */
    static String token(String uid) {
        java.util.Base64.Encoder base64 = java.util.Base64.getUrlEncoder().withoutPadding();
        return base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(("{\"sub\":\"" + uid + "\",\"email\":\"" + uid + "@example.com\",\"name\":\"" + uid + "\"}").getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /** Another device straight over HTTP with a user's ID token: the reply's body with "status". */
    static JSONObject http(String method, String path, String token, String session, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (session != null) c.setRequestProperty("X-Syrania-Session", session);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        // Bodies with status 400 and up come from the error stream. A top-level JSON array is
        // wrapped under "items".
        try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            in.transferTo(out);
            String text = out.toString(StandardCharsets.UTF_8).trim();
            return (text.startsWith("[") ? new JSONObject().put("items", new org.json.JSONArray(text)) : new JSONObject(text)).put("status", status);
        }
    }

    static View screen(MainActivity activity) {
        // The current screen is taken as root's first child.
        return ((FrameLayout) activity.findViewById(R.id.root)).getChildAt(0);
    }

    static <T extends View> T waitForScreen(MainActivity activity, Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(screen(activity)));
        return type.cast(screen(activity));
    }

    /** The first view under root whose text, hint or description contains the given words. */
    static View find(View root, String words) {
        // String.valueOf turns a missing description, text or hint into "null", so searching for
        // "null" matches the first such view. Matches are case-sensitive substrings, found depth
        // first.
        if (String.valueOf(root.getContentDescription()).contains(words)) return root;
        if (root instanceof TextView && (String.valueOf(((TextView) root).getText()).contains(words)
                || String.valueOf(((TextView) root).getHint()).contains(words))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), words);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View find(Dialog dialog, String words) {
        return find(dialog.getWindow().getDecorView(), words);
    }

    /** The first text field whose hint contains the given words. */
    static android.widget.EditText field(View root, String hint) {
        if (root instanceof android.widget.EditText && String.valueOf(((TextView) root).getHint()).contains(hint)) return (android.widget.EditText) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            android.widget.EditText found = field(((ViewGroup) root).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }

    static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = first(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
