// Stand-in for the support library's PagerAdapter under its obfuscated name (android.support.v4.view.ac):
// a(ViewGroup,int) instantiateItem, a(ViewGroup,int,Object) destroyItem, a() getCount, a(View,Object) isViewFromObject.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class ac {
    public abstract Object a(ViewGroup container, int position);
    public abstract void a(ViewGroup container, int position, Object object);
    public abstract int a();
    public abstract boolean a(View view, Object object);
}
