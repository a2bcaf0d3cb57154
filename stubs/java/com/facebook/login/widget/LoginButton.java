// Stand-in for the Facebook SDK's LoginButton: a Button inflated from XML; registerCallback(CallbackManager,
// FacebookCallback) registers the callback, and a click starts the login, whose result arrives on the main thread.
package com.facebook.login.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            FacebookCallback<LoginResult> cb = callback;
            if (cb != null) new Handler(Looper.getMainLooper()).post(() -> LoginManager.getInstance().logIn(cb));
        });
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) { this.callback = callback; }
}
