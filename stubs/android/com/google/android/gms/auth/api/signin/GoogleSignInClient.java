// Stand-in for Google Sign-In's GoogleSignInClient: sign-in is not rebuilt. The sign-in intent
// carries an id token ("g-" + user id) for the current stand-in user, made on first use. The user
// stays signed in until signOut(); the next sign-in intent then makes a new user.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_ID_TOKEN = "standin.google.ID_TOKEN";

    private static int userCounter = 0;
    private static String currentUserId = null;

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        String token;
        synchronized (GoogleSignInClient.class) {
            if (currentUserId == null) {
                userCounter++;
                currentUserId = userCounter + "-" + UUID.randomUUID().toString().substring(0, 8);
            }
            token = "g-" + currentUserId;
        }
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putExtra(EXTRA_ID_TOKEN, token);
        return intent;
    }

    public Task<Void> signOut() {
        synchronized (GoogleSignInClient.class) {
            currentUserId = null;
        }
        return new Task<>(null, null);
    }
}
