// Stand-in for Google Play services' Scope: an OAuth scope; nothing reads it, so it keeps nothing.
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String uri) { }
}
