// Stand-in for the AndroidAsync FutureCallback used by Ion (obfuscated com.a.a.b.f): a(Exception, result) = onCompleted.
package com.a.a.b;

public interface f<T> {
    void a(Exception e, T result);
}
