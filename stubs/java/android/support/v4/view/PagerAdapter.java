// Stand-in for the support library's PagerAdapter under its real member names; a thin subclass of the obfuscated
// twin android.support.v4.view.ac (which ViewPager drives). Destroying a page keeps the obfuscated name a(ViewGroup,int,Object).
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter extends ac {
    public abstract Object instantiateItem(ViewGroup container, int position);
    public abstract boolean isViewFromObject(View view, Object object);
    public abstract int getCount();

    @Override public final Object a(ViewGroup container, int position) { return instantiateItem(container, position); }
    @Override public final int a() { return getCount(); }
    @Override public final boolean a(View view, Object object) { return isViewFromObject(view, object); }
}
