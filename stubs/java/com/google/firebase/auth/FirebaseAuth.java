// Stand-in for the Google sign-in libraries (FirebaseUI / Firebase Auth), which no registry here serves: a plain stand-in with only the members this app calls.
package com.google.firebase.auth;

/** Holds the signed-in user for the life of the process. */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Stand-in hook (not a library member): the sign-in screen returned this ID token. */
    public void signIn(String idToken) {
        currentUser = new FirebaseUser(idToken);
    }
}
