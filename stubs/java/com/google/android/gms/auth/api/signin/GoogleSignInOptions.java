// Stand-in for Google Sign-In's GoogleSignInOptions: d = DEFAULT_SIGN_IN; a_2 = Builder (a(Scope) = requestScopes,
// b()/c() = requestEmail/requestProfile-like flags, d() = build). Nothing reads the options, so none are kept.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions d = new GoogleSignInOptions();

    public static final class a_2 {
        public a_2(GoogleSignInOptions from) { }

        public a_2 a(Scope scope) { return this; }
        public a_2 b() { return this; }
        public a_2 c() { return this; }
        public GoogleSignInOptions d() { return new GoogleSignInOptions(); }
    }
}
