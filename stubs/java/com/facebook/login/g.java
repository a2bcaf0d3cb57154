// Stand-in for the Facebook SDK's LoginResult (obfuscated com.facebook.login.g): the token of a successful login.
package com.facebook.login;

import com.facebook.AccessToken;

public class g {
    public final AccessToken a;

    public g(AccessToken token) { this.a = token; }
}
