// Stand-in for the Facebook SDK's AccessToken: the signed-in account of the stand-in login (its profile as JSON).
package com.facebook;

import org.json.JSONObject;

public class AccessToken {
    private static AccessToken current;
    final JSONObject user;

    public AccessToken(JSONObject user) { this.user = user; }

    public static AccessToken getCurrentAccessToken() { return current; }

    public static void setCurrentAccessToken(AccessToken token) { current = token; }
}
