// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (not served by the
// registries here): only the members this app calls. The sign-in Intent names an activity nothing
// here provides and carries nothing; signing out and revoking always succeed.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient() {}

    public Intent getSignInIntent() { return new Intent(ACTION_SIGN_IN); }
    public Task<Void> signOut() { return Task.forResult(null); }
    public Task<Void> revokeAccess() { return Task.forResult(null); }
}
