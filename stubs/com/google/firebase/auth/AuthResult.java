package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's sign-in result: the user the sign-in produced.
 */
public interface AuthResult {
    FirebaseUser getUser();
}
