// Stand-in for AltBeacon's BeaconConsumer: onBeaconServiceConnect, called once a bind is done.
package org.altbeacon.beacon;

public interface BeaconConsumer {
    void onBeaconServiceConnect();
}
