// Stand-in for AltBeacon's Beacon: getId1/2/3 (UUID, major, minor) and getBluetoothAddress.
// Made by a test or a try and put in range with BeaconManager.putInRange.
package org.altbeacon.beacon;

public class Beacon {
    private final Identifier id1, id2, id3;
    private final String bluetoothAddress;

    public Beacon(String bluetoothAddress, Identifier id1, Identifier id2, Identifier id3) {
        this.bluetoothAddress = bluetoothAddress;
        this.id1 = id1; this.id2 = id2; this.id3 = id3;
    }

    public Identifier getId1() { return id1; }

    public Identifier getId2() { return id2; }

    public Identifier getId3() { return id3; }

    public String getBluetoothAddress() { return bluetoothAddress; }
}
