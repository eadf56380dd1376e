// Stands in for FCM's token service (Google Play services), which cannot be reached here:
// FirebaseMessaging.getToken() answers this app install's registration token, made once at random
// and kept. The rest of firebase-messaging is the real one.
package com.syrania.host;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.security.SecureRandom;
import java.util.Base64;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
    @Implementation
    protected Task<String> getToken() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("fcm_token_service", 0);
        if (!prefs.contains("token")) {
            byte[] bytes = new byte[96];
            new SecureRandom().nextBytes(bytes);
            prefs.edit().putString("token", Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)).commit();
        }
        // The task is already complete and never fails, unlike the real call, which waits on the
        // network.
        return Tasks.forResult(prefs.getString("token", ""));
    }
}
