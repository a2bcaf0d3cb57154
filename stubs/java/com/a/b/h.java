// Stand-in for the Ion HTTP library's entry class (com.koushikdutta.ion.Ion, obfuscated com.a.b.h):
// a(Context) = Ion.with(context), giving the request builder com.a.b.b.b_2.a_2.a_3.
package com.a.b;

import android.content.Context;
import com.a.b.b.b_2;

public class h {
    public static b_2.a_2.a_3 a(Context context) { return new b_2.a_2.a_3(); }
}
