// Stand-in for Google Play services' Auth under its obfuscated name `auth.api.a_2`: j = GOOGLE_SIGN_IN_API,
// q = GoogleSignInApi.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.api.Api;

public final class a_2 {
    public static final Api j = new Api();
    public static final GoogleSignInApi q = new GoogleSignInApi();
}
