// Stand-in for AltBeacon's BeaconParser: setBeaconLayout keeps the layout string.
package org.altbeacon.beacon;

public class BeaconParser {
    private String layout;

    public BeaconParser setBeaconLayout(String layout) { this.layout = layout; return this; }

    @Override
    public String toString() { return "BeaconParser " + layout; }
}
