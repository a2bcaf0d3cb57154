/*
 * Background service that opens a Bluetooth LE GATT connection to the peripheral whose address is
 * stored in preferences, and starts BluetoothEcgManager's service mode on connection changes. Both
 * onCreate and onStartCommand call startConnecting, which reads the address and opens an
 * auto-connecting link on a separate thread. The canConnect flag and a 50 s CountDownTimer
 * together let at most one connection event act per window. Discovery results are logged, a failed
 * discovery is retried after a second, and onDestroy disconnects the link.
 */
package be.elmemex.amicimi.receiver;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

import be.elmemex.amicimi.utils.bluetooth.BluetoothEcgManager;
import be.elmemex.amicimi.utils.PrefsHelper;

import util.log.Logger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class EcgService extends Service {

    private BluetoothGatt gatt;
    private String deviceAddress;
    private Context context;
    /**
     * Gate for onConnectionStateChange: true lets the next state change through, and false blocks
     * changes until connectTimer finishes.
     */
    private boolean canConnect;

    /**
     * Runs for 50 s; its one-second ticks are ignored, and only onFinish acts, reopening the gate.
     */
    private  CountDownTimer connectTimer = new CountDownTimer(50000, 1000) {
        public void onTick(long millisUntilFinished) {
            // not used
        }

        public void onFinish() {
            Logger.info("Resumed canConnect");
            canConnect = true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    /**
     * CONNECT GATT
     */

    public void connectToDevice(String deviceAddress) {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Opening the gate here lets the first state change of every new connection through,
        // whatever onStartCommand set just before.
        canConnect = true;
        // getRemoteDevice throws IllegalArgumentException for a malformed address; it runs on the
        // caller's thread, outside the try below.
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // autoConnect true makes the stack wait until the device is in range instead
                    // of timing out. A connection that a later start replaces is closed first.
                    synchronized (EcgService.this) {
                        if (gatt != null) {
                            gatt.close();
                        }
                        gatt = device.connectGatt(getApplicationContext(), true, gattCallback);
                    }
                }catch(Exception ex) {
                    Logger.error(ex);
                }
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            Logger.info("onConnectionStateChange");
            super.onConnectionStateChange(gatt, status, newState);
            Logger.info("status: " + status + " newState: " + newState);

            // Any new state, connected or disconnected, passes the gate; newState is only logged.
            if(canConnect) {
                canConnect = false;
                // Starting the timer keeps the gate shut for the next 50 s.
                connectTimer.start();

                // The manager is reset and switched to service mode only while busyCount is 0;
                // otherwise the event still uses up the gate.
                if (BluetoothEcgManager.getInstance().busyCount == 0) {
                    // context is the service itself, set in startConnecting before any connection
                    // starts.
                    BluetoothEcgManager.getInstance().setContext(context);
                    BluetoothEcgManager.getInstance().reset();
                    BluetoothEcgManager.getInstance().startServiceMode();
                }
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(status == BluetoothGatt.GATT_SUCCESS){
                Logger.info("GATT_SUCCESS");

                // Turns the adapter on 2 s later, from a java.util.Timer thread.
                Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        bluetoothAdapter.enable();
                    }
                };

                timer.schedule(task, 2000);

                if(status == BluetoothGatt.GATT_SUCCESS) {
                    // Service and characteristic are both looked up by the same fixed UUID built
                    // from two long values; null means the peer does not offer it.
                    BluetoothGattService amicimiService = gatt.getService(new UUID(12, 12));

                    if (amicimiService == null) {
                        Logger.info("Amicimi service not found!");

                    } else {
                        BluetoothGattCharacteristic amicimiInAlarm = amicimiService.getCharacteristic(new UUID(12, 12));

                        if (amicimiInAlarm == null) {
                            Logger.info("Amicimi In Alarm not found!");
                        } else {
                            Logger.info("amicimiInAlarmProperties = " + amicimiInAlarm.getProperties());
                            // readCharacteristic only queues the read and returns whether it
                            // started; the value arrives later in onCharacteristicRead.
                            Logger.info("amicimiInAlarm = " + gatt.readCharacteristic(amicimiInAlarm));
                            // This is the value cached before the queued read completes, and it
                            // can be null.
                            Logger.info("amicimiInAlarm = " + amicimiInAlarm.getValue());
                        }
                    }
                }else{
                    Logger.warn("onServicesDiscovered received: " + status);
                }

            } else {
                Logger.warn("onServicesDiscovered received: " + status);
                try {
                    // Blocks this callback for 1 s, then asks for discovery again on the field's
                    // gatt, so a repeated failure retries once a second.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                EcgService.this.gatt.discoverServices();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Logger.info("Read characteristic: " + characteristic.getUuid());

            byte[] value = characteristic.getValue();
            StringBuilder stringBuilder = new StringBuilder();
            // Each byte prints as a signed decimal with no separator, so bytes {1, -2} log as
            // "1-2".
            for (byte byteChar : value) stringBuilder.append(String.format("%s", byteChar));

            Logger.info("Read characteristic value: " + stringBuilder.toString());
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info("onStartCommand EcgService ");
        // connectToDevice later sets canConnect back to true, but the timer started here still
        // runs its 50 s and reopens the gate when done.
        canConnect = false;
        connectTimer.start();
        startConnecting();

        // START_STICKY has the system recreate the service after it is killed and call
        // onStartCommand again, with a null intent.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        Logger.info("EcgService Created");
        // On a first start, startConnecting runs both here and in onStartCommand; the second
        // connection replaces the first.
        startConnecting();
    }

    private void startConnecting(){
        context = this;
        // The address is read afresh on every start, so a changed preference takes effect on the
        // next start.
        deviceAddress = PrefsHelper.getFarosPeripheral();
        connectToDevice(deviceAddress);
    }

    @Override
    public void onDestroy() {
        disconnectGatt();
    }

    /**
     * Only disconnects; the gatt object stays in the field, and the next connectToDevice closes it
     * before opening a new link. Nothing happens if no connection was ever opened.
     */
    public void disconnectGatt(){
        Logger.info("ECGService stop scanning");

        if(gatt != null) {
            gatt.disconnect();
        }
    }
}
