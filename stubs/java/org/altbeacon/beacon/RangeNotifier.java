// Stand-in for AltBeacon's RangeNotifier: gets the beacons seen in a ranged region after each scan cycle.
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
