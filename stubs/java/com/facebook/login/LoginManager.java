// Stand-in for the Facebook SDK's LoginManager: getInstance, logOut.
// A plain stand-in: it signs in only the account a test or a try set with setAccount, else the login is cancelled.
package com.facebook.login;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static JSONObject account;

    public static LoginManager getInstance() { return instance; }

    /** Sets the account the next login signs in (id null: none, logins are cancelled). */
    public static void setAccount(String id, String firstName, String lastName, String email, String pictureUrl) {
        try {
            account = id == null ? null : new JSONObject().put("id", id).put("first_name", firstName).put("last_name", lastName)
                    .put("email", email).put("picture", new JSONObject().put("data", new JSONObject().put("url", pictureUrl)));
        } catch (JSONException e) { throw new RuntimeException(e); }
    }

    public void logOut() { AccessToken.setCurrentAccessToken(null); }

    /** The login a LoginButton click starts. */
    public void logIn(FacebookCallback<LoginResult> callback) {
        if (account == null) { callback.onCancel(); return; }
        AccessToken.setCurrentAccessToken(new AccessToken(account));
        callback.onSuccess(new LoginResult());
    }
}
