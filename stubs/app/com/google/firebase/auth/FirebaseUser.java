// Stand-in for firebase-auth's FirebaseUser (see FirebaseAuth): the signed-in user and its
// unsigned ID token, whose payload names sub, email and name.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private final String name;

    FirebaseUser(String uid, String email, String name) {
        this.uid = uid;
        this.email = email;
        this.name = name;
    }

    public String getUid() { return uid; }

    /**
     * forceRefresh is ignored and the token is built locally with alg none and an empty signature.
     * Firebase instead returns a signed ID token from its servers and fetches a fresh one when
     * asked.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        try {
            JSONObject claims = new JSONObject().put("sub", uid).put("email", email).put("name", name)
                    .put("iat", System.currentTimeMillis() / 1000);
            return Tasks.forResult(new GetTokenResult(encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(claims.toString()) + "."));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    String toJson() {
        try {
            return new JSONObject().put("uid", uid).put("email", email).put("name", name).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static FirebaseUser fromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            return new FirebaseUser(o.getString("uid"), o.optString("email"), o.optString("name"));
        } catch (Exception e) {
            return null;
        }
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
