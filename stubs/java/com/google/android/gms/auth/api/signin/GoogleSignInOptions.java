// Stand-in for Google Sign-In's GoogleSignInOptions: d = DEFAULT_SIGN_IN; a_2 = Builder (a(Scope) = requestScopes,
// b()/c() = requestEmail/requestProfile-like flags, d() = build). Options are kept, not sent anywhere.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions d = new GoogleSignInOptions(new ArrayList<>(), false, false);
    public final List<Scope> scopes;
    public final boolean email, profile;

    private GoogleSignInOptions(List<Scope> scopes, boolean email, boolean profile) {
        this.scopes = scopes; this.email = email; this.profile = profile;
    }

    public static final class a_2 {
        private final List<Scope> scopes;
        private boolean email, profile;

        public a_2(GoogleSignInOptions from) { scopes = new ArrayList<>(from.scopes); email = from.email; profile = from.profile; }

        public a_2 a(Scope scope) { scopes.add(scope); return this; }
        public a_2 b() { email = true; return this; }
        public a_2 c() { profile = true; return this; }
        public GoogleSignInOptions d() { return new GoogleSignInOptions(scopes, email, profile); }
    }
}
