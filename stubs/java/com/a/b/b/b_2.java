// Stand-in for Ion's request builders (Builders.Any.B, obfuscated com.a.b.b.b_2.a_2.a_3), only as the app uses them:
// b(url) = load(url), a() = asString(), a(callback) = setCallback: one GET of the URL on a background thread
// (through the real kevinsawicki HttpRequest), its body or error then delivered to the callback on the main thread.
package com.a.b.b;

import android.os.Handler;
import android.os.Looper;
import com.a.a.b.f;
import com.github.kevinsawicki.http.HttpRequest;

public interface b_2 {
    interface a_2 {
        class a_3 {
            private String url;

            public a_3 b(String url) { this.url = url; return this; }
            public a_3 a() { return this; }

            public void a(final f<String> callback) {
                final Handler main = new Handler(Looper.getMainLooper());
                new Thread(() -> {
                    try {
                        String body = HttpRequest.get(url).body();
                        main.post(() -> callback.a(null, body));
                    } catch (Exception e) {
                        main.post(() -> callback.a(e, null));
                    }
                }).start();
            }
        }
    }
}
