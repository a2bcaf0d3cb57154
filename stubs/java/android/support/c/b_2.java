// Stand-in for the support library's MultiDexApplication (obfuscated android.support.c.b_2): a plain
// android.app.Application, so the app's Application subclass is a Context. Multidex is not needed on the host.
package android.support.c;

public class b_2 extends android.app.Application {
}
