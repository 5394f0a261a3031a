// Stand-in for Firebase Auth's FirebaseUser: one in-memory account.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    String phoneNumber;
    String email;
    String password;

    FirebaseUser(FirebaseAuth auth, String uid, String phoneNumber) {
        this.auth = auth;
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    public String getUid() {
        return uid;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Task<Void> updatePhoneNumber(PhoneAuthCredential credential) {
        synchronized (auth) {
            try {
                setPhone(PhoneAuthProvider.verifiedPhone(credential));
                // The Task handed back is already complete, whereas Firebase's update Tasks finish
                // only after the server has answered.
                return Tasks.forResult(null);
            } catch (FirebaseException e) {
                return Tasks.forException(e);
            }
        }
    }

    public Task<Void> updateEmail(String email) {
        synchronized (auth) {
            try {
                setEmail(email);
                return Tasks.forResult(null);
            } catch (FirebaseException e) {
                return Tasks.forException(e);
            }
        }
    }

    public Task<Void> updatePassword(String password) {
        synchronized (auth) {
            try {
                setPassword(password);
                return Tasks.forResult(null);
            } catch (FirebaseException e) {
                return Tasks.forException(e);
            }
        }
    }

    /** Adds an e-mail and password sign-in (or a phone number) to this account, once. */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        synchronized (auth) {
            try {
                checkExists();
                boolean phone = credential instanceof PhoneAuthCredential;
                if (phone ? phoneNumber != null : email != null) {
                    throw new FirebaseException("User has already been linked to the given provider.");
                }
                if (phone) {
                    setPhone(PhoneAuthProvider.verifiedPhone((PhoneAuthCredential) credential));
                } else {
                    setPassword(credential.password);
                    setEmail(credential.email);
                }
                return Tasks.forResult(() -> this);
            } catch (FirebaseException e) {
                return Tasks.forException(e);
            }
        }
    }

    public Task<Void> delete() {
        synchronized (auth) {
            try {
                checkExists();
                auth.removed(this);
                return Tasks.forResult(null);
            } catch (FirebaseException e) {
                return Tasks.forException(e);
            }
        }
    }

    private void checkExists() throws FirebaseException {
        if (!auth.accounts.contains(this)) {
            throw new FirebaseException("There is no user record corresponding to this identifier. The user may have been deleted.");
        }
    }

    private void setPhone(String phone) throws FirebaseException {
        checkExists();
        if (auth.findByPhone(phone, this) != null) {
            // Firebase raises this case as a FirebaseAuthUserCollisionException; this stub throws
            // a plain FirebaseException, so code that catches that subclass never sees it.
            throw new FirebaseException("This credential is already associated with a different user account.");
        }
        phoneNumber = phone;
    }

    private void setEmail(String newEmail) throws FirebaseException {
        checkExists();
        if (newEmail == null || !newEmail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new FirebaseAuthInvalidCredentialsException("The email address is badly formatted.");
        }
        if (auth.findByEmail(newEmail, this) != null) {
            // Firebase raises this case as a FirebaseAuthUserCollisionException; here it is a
            // plain FirebaseException.
            throw new FirebaseException("The email address is already in use by another account.");
        }
        email = newEmail;
    }

    private void setPassword(String newPassword) throws FirebaseException {
        checkExists();
        if (newPassword == null || newPassword.length() < 6) {
            // Firebase throws the subclass FirebaseAuthWeakPasswordException for a short password;
            // this stub throws its parent class instead.
            throw new FirebaseAuthInvalidCredentialsException("The given password is invalid. [ Password should be at least 6 characters ]");
        }
        password = newPassword;
    }
}
