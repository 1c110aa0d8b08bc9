// Stand-in for the Google sign-in libraries (FirebaseUI / Firebase Auth), which no registry here serves: a plain stand-in with only the members this app calls.
//
// The sign-in screen answers with a result Intent carrying either EXTRA_IDP_TOKEN (success) or
// EXTRA_ERROR_CODE plus EXTRA_ERROR_MESSAGE (failure). The ID token that the stand-in API server
// accepts at /v1/googleLogin has the form
//     <base64url header>.<base64url JSON payload with "email" and "aud">.
// (an empty signature part after the last dot), where "aud" equals the string resource
// default_web_client_id ("stub-client-id.apps.example"), for example the payload
// {"email":"user@example.com","aud":"stub-client-id.apps.example"}.
package com.firebase.ui.auth;

import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;

/** The sign-in screen's answer: an ID token, or the error that stopped the sign-in. */
public class IdpResponse {
    public static final String EXTRA_IDP_TOKEN = "idpToken";
    public static final String EXTRA_ERROR_CODE = "errorCode";
    public static final String EXTRA_ERROR_MESSAGE = "errorMessage";

    private final String idpToken;
    private final FirebaseUiException error;

    private IdpResponse(String idpToken, FirebaseUiException error) {
        this.idpToken = idpToken;
        this.error = error;
    }

    /** Null when there is no Intent or it carries neither a token nor an error code. */
    public static IdpResponse fromResultIntent(Intent intent) {
        // FirebaseUI reads a parcelled response back from the result Intent and signs in within
        // its own screens; this stub builds the answer from plain extras and calls
        // FirebaseAuth.signIn itself when a token arrives without an error.
        if (intent == null) return null;
        FirebaseUiException error = intent.hasExtra(EXTRA_ERROR_CODE)
                ? new FirebaseUiException(intent.getIntExtra(EXTRA_ERROR_CODE, 0), intent.getStringExtra(EXTRA_ERROR_MESSAGE))
                : null;
        String token = intent.getStringExtra(EXTRA_IDP_TOKEN);
        if (error == null && token == null) return null;
        // A successful sign-in becomes the current user.
        if (error == null) FirebaseAuth.getInstance().signIn(token);
        return new IdpResponse(token, error);
    }

    public String getIdpToken() {
        return idpToken;
    }

    public FirebaseUiException getError() {
        return error;
    }
}
