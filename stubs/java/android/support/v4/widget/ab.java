// Stand-in for the support library's SwipeRefreshLayout under its obfuscated name (android.support.v4.widget.ab):
// a thin subclass of the SwipeRefreshLayout stand-in, inflated from XML.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ab extends SwipeRefreshLayout {
    public ab(Context context, AttributeSet attrs) { super(context, attrs); }
}
