// Stand-in for AltBeacon's BeaconParser: a(layout) = setBeaconLayout, keeps the layout string.
package org.altbeacon.beacon;

public class BeaconParser {
    private String layout;

    public BeaconParser a(String layout) { this.layout = layout; return this; }

    @Override
    public String toString() { return "BeaconParser " + layout; }
}
