// Stand-in for firebase-auth's AuthCredential (see FirebaseAuth): a provider's ID token.
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String idToken;

    AuthCredential(String provider, String idToken) {
        this.provider = provider;
        this.idToken = idToken;
    }
}
