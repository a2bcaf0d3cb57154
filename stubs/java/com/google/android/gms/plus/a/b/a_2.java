// Stand-in for Google+ Person under its obfuscated name `plus.a.b.a_2`: f() = id, g() = image (f() = url),
// h() = name (f() = family name, g() = given name), made from a signed-in GoogleSignInAccount stand-in.
package com.google.android.gms.plus.a.b;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class a_2 {
    private final GoogleSignInAccount acct;

    public a_2(GoogleSignInAccount acct) { this.acct = acct; }

    public String f() { return acct.id; }
    public Image g() { return new Image(); }
    public Name h() { return new Name(); }

    public final class Image { public String f() { return acct.photoUrl; } }

    public final class Name {
        public String f() { return acct.familyName; }
        public String g() { return acct.givenName; }
    }
}
