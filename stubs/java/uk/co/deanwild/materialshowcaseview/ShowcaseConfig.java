// Stand-in for MaterialShowcaseView's ShowcaseConfig: setDelay, setFadeDuration, read by the sequence
// MaterialShowcaseSequence.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    long delay, fade = 300;
    public void setDelay(long delay) { this.delay = delay; }
    public void setFadeDuration(long fade) { this.fade = fade; }
}
