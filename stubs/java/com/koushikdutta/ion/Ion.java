// Stand-in for the Ion HTTP library's entry class (com.koushikdutta.ion.Ion):
// Ion.with(context), giving the request builder com.koushikdutta.ion.builder.Builders.Any.B.
package com.koushikdutta.ion;

import android.content.Context;
import com.koushikdutta.ion.builder.Builders;

public class Ion {
    public static Builders.Any.B with(Context context) { return new Builders.Any.B(); }
}
