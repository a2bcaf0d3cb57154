// Stand-in for Google Sign-In's GoogleSignInResult under its obfuscated name `signin.b_2`: c() = isSuccess,
// b() = getSignInAccount (null unless signed in).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public final class b_2 {
    private final GoogleSignInAccount account;
    private final Status status;

    public b_2(GoogleSignInAccount account, Status status) { this.account = account; this.status = status; }

    public boolean c() { return status.isSuccess(); }
    public GoogleSignInAccount b() { return account; }
}
