// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth is not served here): a
// plain local sign-in service with only the members the app calls. It signs in from a Google ID
// token's claims or from an email and password account, keeps the signed-in user in the Firebase
// app's preferences as the real library does across restarts, and issues the unsigned ID tokens
// the backend stand-in reads (payload: sub, email, name). It verifies no signature.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FirebaseAuth {
    private static final Map<String, String> passwords = new HashMap<>();
    private static FirebaseAuth instance;
    private final FirebaseApp app;
    private FirebaseUser currentUser;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
        String saved = prefs().getString("user", "");
        if (!saved.isEmpty()) currentUser = FirebaseUser.fromJson(saved);
    }

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) instance = new FirebaseAuth(app);
        return instance;
    }

    public FirebaseUser getCurrentUser() { return currentUser; }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            String[] parts = credential.idToken.split("\\.");
            JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
            return signIn(credential.provider, claims.getString("sub"), claims.optString("email"), claims.optString("name"));
        } catch (Exception e) {
            return Tasks.forException(new IllegalArgumentException("The supplied auth credential is malformed or has expired."));
        }
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        // As Firebase Authentication does, an empty email or password is refused by throwing.
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) throw new IllegalArgumentException("Given String is empty or null");
        String key = email == null ? "" : email.trim().toLowerCase(java.util.Locale.US);
        synchronized (passwords) {
            // Failures here are IllegalArgumentException, where Firebase fails with
            // FirebaseAuthInvalidUserException or FirebaseAuthInvalidCredentialsException.
            if (!passwords.containsKey(key)) return Tasks.forException(new IllegalArgumentException("There is no user record corresponding to this identifier."));
            if (!passwords.get(key).equals(password)) return Tasks.forException(new IllegalArgumentException("The password is invalid."));
        }
        return signIn("password", key, key, key.replaceAll("@.*", ""));
    }

    /** The provider console's side: an email and password account that sign-in then accepts. */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // An email already registered just gets the new password, where Firebase fails with
        // FirebaseAuthUserCollisionException.
        synchronized (passwords) { passwords.put(email.trim().toLowerCase(java.util.Locale.US), password); }
        return signInWithEmailAndPassword(email, password);
    }

    public void signOut() {
        currentUser = null;
        prefs().edit().remove("user").apply();
    }

    private Task<AuthResult> signIn(String provider, String subject, String email, String name) {
        currentUser = new FirebaseUser(uid(provider + ":" + subject), email, name);
        prefs().edit().putString("user", currentUser.toJson()).apply();
        FirebaseUser user = currentUser;
        return Tasks.forResult(() -> user);
    }

    private SharedPreferences prefs() {
        return app.getApplicationContext().getSharedPreferences("firebase_auth_" + app.getName(), Context.MODE_PRIVATE);
    }

    private static String uid(String key) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < 14; i++) out.append(String.format("%02x", hash[i]));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
