// Stands in for the platform credential service (android.credentials.CredentialManager, SDK 34+),
// which is absent under Robolectric: a get answers with the first com.google account in
// AccountManager as a Google ID token credential (unsigned token), or the no-credential error.
package com.syrania.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
public class ShadowCredentialManager {
    /**
     * Unlike the platform service, this stub shows no account picker and never consults credential
     * providers. It also ignores the cancellation signal, so cancelling never stops the call.
     */
    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        Account account = asksForGoogleId(request) ? firstGoogleAccount(context) : null;
        if (account == null) {
            GetCredentialException error = new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL,
                    "No credentials available");
            executor.execute(() -> callback.onError(error));
            return;
        }
        GoogleIdTokenCredential google = googleCredential(account.name);
        GetCredentialResponse response = new GetCredentialResponse(new Credential(google.getType(), google.getData()));
        executor.execute(() -> callback.onResult(response));
    }

    /**
     * This stub always reports success without clearing anything, so a later get still answers
     * with the same account. The platform call clears the credential state that providers hold.
     */
    @Implementation
    protected void clearCredentialState(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<Void, ClearCredentialStateException> callback) {
        executor.execute(() -> callback.onResult(null));
    }

    private static boolean asksForGoogleId(GetCredentialRequest request) {
        for (CredentialOption option : request.getCredentialOptions()) {
            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(option.getType())) return true;
        }
        return false;
    }

    private static Account firstGoogleAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        return accounts.length == 0 ? null : accounts[0];
    }

    /** The credential a Google account would give: id = email, a display name, an unsigned ID token. */
    static GoogleIdTokenCredential googleCredential(String email) {
        String name = displayName(email);
        try {
            String header = new JSONObject().put("alg", "none").put("typ", "JWT").toString();
            String claims = new JSONObject().put("sub", subject(email)).put("email", email).put("name", name).toString();
            String token = base64Url(header) + "." + base64Url(claims) + ".";
            return new GoogleIdTokenCredential.Builder().setId(email).setDisplayName(name).setIdToken(token).build();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "maria.santos@example.com" gives "Maria Santos". */
    public static String displayName(String email) {
        String local = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        StringBuilder out = new StringBuilder();
        for (String word : local.split("[._+\\-]+")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(word.substring(0, 1).toUpperCase(Locale.US)).append(word.substring(1));
        }
        return out.length() == 0 ? email : out.toString();
    }

    /** A stable 21-digit numeric subject, the same for the same address in any case. */
    public static String subject(String email) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(email.trim().toLowerCase(Locale.US).getBytes(StandardCharsets.UTF_8));
            return "1" + String.format(Locale.US, "%020d", new BigInteger(1, digest).mod(BigInteger.TEN.pow(20)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
