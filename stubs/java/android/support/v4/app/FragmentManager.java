// Stand-in for the support library's FragmentManager, as FragmentActivity.getSupportFragmentManager() returns it:
// finds fragments through the framework android.app.FragmentManager.
package android.support.v4.app;

import android.app.Fragment;

public class FragmentManager {
    private final android.app.FragmentManager fm;
    FragmentManager(android.app.FragmentManager fm) { this.fm = fm; }
    public Fragment findFragmentById(int id) { return fm.findFragmentById(id); }
}
