// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (not served by the
// registries here): only the members this app calls. No account exists unless a test makes one with
// createForTest and puts it in a sign-in result Intent (see GoogleSignIn.EXTRA_ACCOUNT).
package com.google.android.gms.auth.api.signin;

import java.io.Serializable;

public class GoogleSignInAccount implements Serializable {
    private final String email;
    private final String displayName;

    private GoogleSignInAccount(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    public static GoogleSignInAccount createForTest(String email, String displayName) {
        return new GoogleSignInAccount(email, displayName);
    }

    public String getEmail() { return email; }
    public String getDisplayName() { return displayName; }
}
