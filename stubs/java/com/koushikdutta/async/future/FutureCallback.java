// Stand-in for the AndroidAsync FutureCallback used by Ion (com.koushikdutta.async.future.FutureCallback).
package com.koushikdutta.async.future;

public interface FutureCallback<T> {
    void onCompleted(Exception e, T result);
}
