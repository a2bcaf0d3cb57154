// Stand-in for the kevinsawicki http-request helper under its obfuscated name (com.github.a.a.a_2): a subclass of
// the real com.github.kevinsawicki.http.HttpRequest (http-request 6.0), so the jar does the HTTP work.
// Members as the app calls them: static a(url) = get(url) (a GET, which becomes a POST once a body part is added),
// o() = a set-up call whose meaning is unknown (no-op), e(name, value) = part (multipart/form-data field),
// a(name, filename, contentType, file) = file part, b() = code(), c() = ok(), e() = body().
// c_2 is HttpRequestException; the jar's exceptions are rethrown as c_2 so the app's catch blocks see them.
package com.github.a.a;

import com.github.kevinsawicki.http.HttpRequest;
import java.io.File;
import java.io.IOException;
import java.util.function.Supplier;

public class a_2 extends HttpRequest {
    public static class c_2 extends HttpRequestException {
        public c_2(IOException cause) { super(cause); }
    }

    public a_2(CharSequence url, String method) { super(url, method); }

    private static <T> T x(Supplier<T> s) {
        try { return s.get(); } catch (HttpRequestException e) { throw e instanceof c_2 ? e : new c_2(e.getCause()); }
    }

    public static a_2 get(CharSequence url) { return x(() -> new a_2(url, METHOD_GET)); }
    public static a_2 a(CharSequence url) { return get(url); }

    public a_2 o() { return this; }

    public a_2 e(String name, String value) {
        x(() -> {
            try { getConnection().setRequestMethod(METHOD_POST); } catch (IOException e) { throw new c_2(e); }
            return part(name, value);
        });
        return this;
    }

    public a_2 a(String name, String filename, String contentType, File file) { x(() -> part(name, filename, contentType, file)); return this; }
    public int b() { return x(this::code); }
    public boolean c() { return x(this::ok); }
    public String e() { return x(this::body); }
}
