// Stand-in for Google+ `Plus` under its obfuscated name `plus.d_2`: g = PeopleApi, whose a(client) = getCurrentPerson
// answers the person of the account set with GoogleSignInAccount.setSignedIn, or null when none is signed in.
package com.google.android.gms.plus;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;

public final class d_2 {
    public static final PeopleApi g = new PeopleApi();

    public static final class PeopleApi {
        public com.google.android.gms.plus.a.b.a_2 a(GoogleApiClient client) {
            GoogleSignInAccount acct = GoogleSignInAccount.getSignedIn();
            return acct == null ? null : new com.google.android.gms.plus.a.b.a_2(acct);
        }
    }
}
