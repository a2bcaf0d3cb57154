// Stand-in for Google Sign-In's GoogleSignInOptions: DEFAULT_SIGN_IN; Builder (requestScopes, requestEmail,
// requestProfile, build). Nothing reads the options, so none are kept.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {
        public Builder(GoogleSignInOptions from) { }

        public Builder requestScopes(Scope scope, Scope... scopes) { return this; }
        public Builder requestEmail() { return this; }
        public Builder requestProfile() { return this; }
        public GoogleSignInOptions build() { return new GoogleSignInOptions(); }
    }
}
