// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException (bad phone number, code or password).
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
