// Stand-in for Ion's request builders (com.koushikdutta.ion.builder.Builders.Any.B), only as the app uses them:
// load(url), asString(), setCallback(callback): one GET of the URL on a background thread
// (through the real kevinsawicki HttpRequest), its body or error then delivered to the callback on the main thread.
package com.koushikdutta.ion.builder;

import android.os.Handler;
import android.os.Looper;
import com.github.kevinsawicki.http.HttpRequest;
import com.koushikdutta.async.future.FutureCallback;

public interface Builders {
    interface Any {
        class B {
            private String url;

            public B load(String url) { this.url = url; return this; }
            public B asString() { return this; }

            public void setCallback(final FutureCallback<String> callback) {
                final Handler main = new Handler(Looper.getMainLooper());
                new Thread(() -> {
                    try {
                        String body = HttpRequest.get(url).body();
                        main.post(() -> callback.onCompleted(null, body));
                    } catch (Exception e) {
                        main.post(() -> callback.onCompleted(e, null));
                    }
                }).start();
            }
        }
    }
}
