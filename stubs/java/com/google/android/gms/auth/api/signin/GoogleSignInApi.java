// Stand-in for Google Sign-In's GoogleSignInApi (Auth.GoogleSignInApi): getSignInIntent(client),
// getSignInResultFromIntent(Intent). The sign-in intent (action ACTION_SIGN_IN, for startActivityForResult) carries
// the account set with GoogleSignInAccount.setSignedIn, if any; whoever answers it returns those extras as the result
// data. A result with an account is a success, anything else is "sign-in cancelled" (status 12501).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String[] KEYS = {"googleSignInAccount.id", "googleSignInAccount.givenName",
            "googleSignInAccount.familyName", "googleSignInAccount.email", "googleSignInAccount.photoUrl"};

    public Intent getSignInIntent(GoogleApiClient client) {
        Intent intent = new Intent(ACTION_SIGN_IN).setPackage(client.getContext().getPackageName());
        GoogleSignInAccount acct = GoogleSignInAccount.getSignedIn();
        if (acct != null) {
            String[] v = {acct.id, acct.givenName, acct.familyName, acct.email, acct.photoUrl};
            for (int i = 0; i < KEYS.length; i++) intent.putExtra(KEYS[i], v[i]);
        }
        return intent;
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(KEYS[0]) == null) return new GoogleSignInResult(null, new Status(12501, "sign-in cancelled"));
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(KEYS[0]), data.getStringExtra(KEYS[1]),
                data.getStringExtra(KEYS[2]), data.getStringExtra(KEYS[3]), data.getStringExtra(KEYS[4])), Status.SUCCESS);
    }
}
