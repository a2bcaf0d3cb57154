// Stand-in for the support library's MultiDexApplication (android.support.multidex.MultiDexApplication): a plain
// android.app.Application, so the app's Application subclass is a Context. Multidex is not needed on the host.
package android.support.multidex;

public class MultiDexApplication extends android.app.Application {
}
