// Stand-in for MaterialShowcaseView's ShowcaseConfig (obfuscated d.a.a.a.i): a(long) = setDelay,
// b(long) = setFadeDuration, read by the sequence d.a.a.a.e.
package d.a.a.a;

public class i {
    long delay, fade = 300;
    public void a(long delay) { this.delay = delay; }
    public void b(long fade) { this.fade = fade; }
}
