// Stand-in for the support library's FragmentActivity: a plain Activity whose "support" fragment manager
// is the framework one (map fragments are android.app.Fragment subclasses here).
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    public FragmentManager getSupportFragmentManager() { return new FragmentManager(getFragmentManager()); }
}
