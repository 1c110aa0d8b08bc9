// Stand-in for the Google sign-in libraries (FirebaseUI / Firebase Auth), which no registry here serves: a plain stand-in with only the members this app calls.
package com.firebase.ui.auth;

/** A failed sign-in: a numeric code and a message. */
public class FirebaseUiException extends Exception {
    private final int errorCode;

    public FirebaseUiException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
