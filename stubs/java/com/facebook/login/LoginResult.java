// Stand-in for the Facebook SDK's LoginResult: a successful login (nothing reads its token, so it keeps none).
package com.facebook.login;

public class LoginResult {
}
