// Stand-in for AltBeacon's BeaconManager (BLE beacon scanning on a device), with the calls the app makes: setDebug,
// the foreground and background scan and between-scan periods (debug and the background periods are taken and not
// kept), getBeaconParsers, bind/unbind, setRangeNotifier, startRangingBeaconsInRegion/stopRangingBeaconsInRegion.
// Binding calls back onBeaconServiceConnect on the main thread. While ranging, every scan cycle (scan period, then the
// between-scan period) hands the notifier, on the main thread, the beacons that are in range (putInRange, by a test or
// a try) and match each ranged region.
package org.altbeacon.beacon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class BeaconManager {
    private static BeaconManager instance;
    private static final List<Beacon> inRange = new ArrayList<>();

    private final Context context;
    private final List<BeaconParser> parsers = new ArrayList<>();
    private final List<BeaconConsumer> consumers = new ArrayList<>();
    private final List<Region> ranged = new ArrayList<>();
    private RangeNotifier notifier;
    private long scanPeriod = 1100, betweenScanPeriod = 0;
    private boolean scanning;

    private BeaconManager(Context context) {
        this.context = context;
        parsers.add(new BeaconParser().setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25")); // the AltBeacon layout
    }

    public static synchronized BeaconManager getInstanceForApplication(Context c) {
        Context app = c.getApplicationContext();
        if (instance == null || instance.context != app) instance = new BeaconManager(app);
        return instance;
    }

    /** A beacon comes in range (a test or a try); it is seen by the next scan cycles. */
    public static synchronized void putInRange(Beacon b) { inRange.add(b); }

    /** Every beacon goes out of range. */
    public static synchronized void clearRange() { inRange.clear(); }

    public static void setDebug(boolean d) { }

    public void setForegroundScanPeriod(long p) { scanPeriod = p; }

    public void setForegroundBetweenScanPeriod(long p) { betweenScanPeriod = p; }

    public void setBackgroundScanPeriod(long p) { }

    public void setBackgroundBetweenScanPeriod(long p) { }

    public List<BeaconParser> getBeaconParsers() { return parsers; }

    public void bind(BeaconConsumer consumer) {
        if (consumers.contains(consumer)) return;
        consumers.add(consumer);
        main().post(() -> { if (consumers.contains(consumer)) consumer.onBeaconServiceConnect(); });
    }

    public void unbind(BeaconConsumer consumer) {
        consumers.remove(consumer);
        if (consumers.isEmpty()) ranged.clear();
    }

    public void setRangeNotifier(RangeNotifier n) { notifier = n; }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        if (consumers.isEmpty()) throw new RemoteException("The BeaconManager is not bound to the service");
        ranged.removeIf(r -> r.uniqueId.equals(region.uniqueId));
        ranged.add(region);
        if (!scanning) { scanning = true; main().postDelayed(this::cycle, scanPeriod); }
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        if (consumers.isEmpty()) throw new RemoteException("The BeaconManager is not bound to the service");
        ranged.removeIf(r -> r.uniqueId.equals(region.uniqueId));
    }

    private void cycle() {
        if (ranged.isEmpty()) { scanning = false; return; }
        List<Beacon> seen;
        synchronized (BeaconManager.class) { seen = new ArrayList<>(inRange); }
        for (Region r : new ArrayList<>(ranged)) {
            if (!ranged.contains(r)) continue;
            List<Beacon> hits = new ArrayList<>();
            for (Beacon b : seen) if (r.matches(b)) hits.add(b);
            if (notifier != null) notifier.didRangeBeaconsInRegion(hits, r);
        }
        main().postDelayed(this::cycle, betweenScanPeriod + scanPeriod);
    }

    private static Handler main() { return new Handler(Looper.getMainLooper()); }
}
