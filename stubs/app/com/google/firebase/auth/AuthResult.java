// Stand-in for firebase-auth's AuthResult (see FirebaseAuth).
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
