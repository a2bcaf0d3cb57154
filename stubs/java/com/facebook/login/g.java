// Stand-in for the Facebook SDK's LoginResult (obfuscated com.facebook.login.g): a successful login (nothing reads its
// token, so it keeps none).
package com.facebook.login;

public class g {
}
