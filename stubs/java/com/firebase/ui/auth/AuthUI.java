// Stand-in for the Google sign-in libraries (FirebaseUI / Firebase Auth), which no registry here serves: a plain stand-in with only the members this app calls.
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Builds the Intent that opens the sign-in screen. */
public final class AuthUI {
    /** Action of the sign-in screen; the screen answers with the extras named in IdpResponse. */
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";
    /** String-array extra: the provider ids offered, e.g. "google.com". */
    public static final String EXTRA_PROVIDERS = "providers";
    /** Boolean extra: show the provider list even when only one provider is offered. */
    public static final String EXTRA_ALWAYS_SHOW_METHODS = "alwaysShowSignInMethodScreen";

    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    /**
     * This stub always hands out one fixed instance and needs no FirebaseApp, whereas FirebaseUI's
     * getInstance() needs the default FirebaseApp to be initialized.
     */
    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /** One sign-in provider. */
    public static final class IdpConfig {
        private final String providerId;

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static final class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }
    }

    public static final class SignInIntentBuilder {
        private boolean alwaysShowSignInMethodScreen;
        private List<IdpConfig> providers = Collections.emptyList();

        private SignInIntentBuilder() {
        }

        public SignInIntentBuilder setAlwaysShowSignInMethodScreen(boolean alwaysShow) {
            alwaysShowSignInMethodScreen = alwaysShow;
            return this;
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            this.providers = new ArrayList<>(providers);
            return this;
        }

        /**
         * The Intent here has only an action and two extras and names no activity, so a test must
         * answer it; FirebaseUI's builder points its Intent at its own sign-in activity.
         */
        public Intent build() {
            String[] ids = new String[providers.size()];
            for (int i = 0; i < ids.length; i++) ids[i] = providers.get(i).providerId;
            return new Intent(ACTION_SIGN_IN)
                    .putExtra(EXTRA_PROVIDERS, ids)
                    .putExtra(EXTRA_ALWAYS_SHOW_METHODS, alwaysShowSignInMethodScreen);
        }
    }
}
