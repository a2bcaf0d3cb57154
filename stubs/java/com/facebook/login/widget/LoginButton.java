// Stand-in for the Facebook SDK's LoginButton: a Button inflated from XML; a(CallbackManager, FacebookCallback)
// registers the callback (registerCallback), and a click starts the login, whose result arrives on the main thread.
package com.facebook.login.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.f;
import com.facebook.login.g;

public class LoginButton extends Button {
    private FacebookCallback<g> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            FacebookCallback<g> cb = callback;
            if (cb != null) new Handler(Looper.getMainLooper()).post(() -> f.a().logIn(cb));
        });
    }

    @SuppressWarnings("unchecked")
    public void a(CallbackManager callbackManager, FacebookCallback callback) { this.callback = callback; }
}
