// Stand-in for the Google sign-in libraries (FirebaseUI / Firebase Auth), which no registry here serves: a plain stand-in with only the members this app calls.
package com.firebase.ui.auth.data.model;

import com.firebase.ui.auth.IdpResponse;

/** The sign-in screen's result code and its answer (null when it gave none). */
public class FirebaseAuthUIAuthenticationResult {
    private final int resultCode;
    private final IdpResponse idpResponse;

    public FirebaseAuthUIAuthenticationResult(int resultCode, IdpResponse idpResponse) {
        this.resultCode = resultCode;
        this.idpResponse = idpResponse;
    }

    public int getResultCode() {
        return resultCode;
    }

    public IdpResponse getIdpResponse() {
        return idpResponse;
    }
}
