// Stand-in for Google Sign-In's GoogleSignInAccount: getId, getEmail, getDisplayName (given + family),
// getPhotoUrl (may be null). No account is ever made up: only the one a test or a try sets with setSignedIn(...)
// signs in (sign-in intent -> result); without one sign-in fails as cancelled.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public final class GoogleSignInAccount {
    private static volatile GoogleSignInAccount signedIn;
    public final String id, givenName, familyName, email, photoUrl;

    public GoogleSignInAccount(String id, String givenName, String familyName, String email, String photoUrl) {
        this.id = id; this.givenName = givenName; this.familyName = familyName; this.email = email; this.photoUrl = photoUrl;
    }

    /** Sets (or with null clears) the account the sign-in stand-in signs in. */
    public static void setSignedIn(GoogleSignInAccount account) { signedIn = account; }
    public static GoogleSignInAccount getSignedIn() { return signedIn; }

    public String getId() { return id; }
    public String getEmail() { return email; }
    public String getDisplayName() { return givenName + " " + familyName; }
    public Uri getPhotoUrl() { return photoUrl == null ? null : Uri.parse(photoUrl); }
}
