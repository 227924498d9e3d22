// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (not served by the registries
// here): only the members this app calls. A plain stand-in: the result Intent of a sign-in yields an
// account only if a test put one there under EXTRA_ACCOUNT
// (GoogleSignInAccount.createForTest(email, name)); otherwise the task fails.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static final String EXTRA_ACCOUNT = "standin.googleSignInAccount";

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        Object account = data == null ? null : data.getSerializableExtra(EXTRA_ACCOUNT);
        if (account instanceof GoogleSignInAccount)
            return Task.forResult((GoogleSignInAccount) account);
        return Task.forException(new Exception("Sign-in gave no account"));
    }
}
