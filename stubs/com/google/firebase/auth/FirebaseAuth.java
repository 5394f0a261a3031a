// Stand-in for Firebase Auth: accounts live in memory for the process; results come back as completed Tasks.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static FirebaseAuth instance;

    final List<FirebaseUser> accounts = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    /**
     * Needs no FirebaseApp, whereas the library throws IllegalStateException when the default app
     * is not initialized.
     */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    /** Test hook: forgets every account, the signed-in user and the issued phone codes. */
    public static synchronized void resetForTest() {
        instance = null;
        PhoneAuthProvider.reset();
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = findByEmail(email, null);
        if (user == null) {
            // Fails with a plain FirebaseException, where Firebase Auth raises
            // FirebaseAuthInvalidUserException for an unknown account.
            return Tasks.forException(new FirebaseException("There is no user record corresponding to this identifier. The user may have been deleted."));
        }
        if (user.password == null || !user.password.equals(password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The password is invalid or the user does not have a password."));
        }
        return signedIn(user);
    }

    /** A phone credential signs in the account with that number, making it on first use. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (!(credential instanceof PhoneAuthCredential)) {
            return signInWithEmailAndPassword(credential.email, credential.password);
        }
        String phone;
        try {
            phone = PhoneAuthProvider.verifiedPhone((PhoneAuthCredential) credential);
        } catch (FirebaseAuthInvalidCredentialsException e) {
            return Tasks.forException(e);
        }
        FirebaseUser user = findByPhone(phone, null);
        if (user == null) {
            StringBuilder uid = new StringBuilder();
            for (int i = 0; i < 28; i++) uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
            user = new FirebaseUser(this, uid.toString(), phone);
            accounts.add(user);
        }
        return signedIn(user);
    }

    private Task<AuthResult> signedIn(final FirebaseUser user) {
        currentUser = user;
        // The Task is already complete, where Firebase Auth completes it later, after a network
        // call.
        return Tasks.forResult(() -> user);
    }

    synchronized void removed(FirebaseUser user) {
        accounts.remove(user);
        if (currentUser == user) currentUser = null;
    }

    synchronized FirebaseUser findByEmail(String email, FirebaseUser except) {
        for (FirebaseUser user : accounts) {
            if (user != except && user.email != null && user.email.equalsIgnoreCase(email)) return user;
        }
        return null;
    }

    synchronized FirebaseUser findByPhone(String phone, FirebaseUser except) {
        for (FirebaseUser user : accounts) {
            if (user != except && phone.equals(user.phoneNumber)) return user;
        }
        return null;
    }
}
