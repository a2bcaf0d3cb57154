package be.elmemex.amicimi;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import be.elmemex.amicimi.receiver.EcgService;
import be.elmemex.amicimi.utils.PrefsHelper;
import be.elmemex.amicimi.utils.bluetooth.BluetoothEcgManager;
import replacement.Platform;
import replacement.ReplacementServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ECG recorder over Bluetooth SPP, against a simulated recorder; and the PIN screen's fingerprint unlock. */
@Config(shadows = EcgTest.RecorderDevice.class)
public class EcgTest extends AppTestBase {

    private static final String MAC = "00:18:2A:00:00:01";
    static Recorder recorder;

    /** The manager is a process-wide singleton: each test starts with a new one, as a new process would. */
    @Before
    public void newProcessState() {
        ReflectionHelpers.setStaticField(BluetoothEcgManager.class, "INSTANCE", ReflectionHelpers.callConstructor(BluetoothEcgManager.class));
    }

    @After
    public void recorderOff() {
        if (recorder != null) recorder.off();
    }

    /** Link (BLE scan for the recorder's name, then the link sequence over RFCOMM), then unlink. */
    @Test
    public void linkFindsTheRecorderAndStartsItsRecording() {
        recorder = new Recorder("2.4", false, 0);
        EcgActivity ecg = Robolectric.buildActivity(EcgActivity.class, new Intent(app, EcgActivity.class)).setup().get();
        ecg.findViewById(R.id.btnLink).performClick();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName("FAROS-180 ECG");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);

        awaitCommands("wbaoms", "wbainf", "wbagom");
        awaitCommands("wbaoms", "wbainf", "wbagom", "wbaom9", "wbasst");
        waitFor(() -> BluetoothEcgManager.getInstance().busyCount == 0);
        assertEquals(MAC, PrefsHelper.getFarosPeripheral());
        assertEquals("0", PrefsHelper.getEcgVersion()); // asked on link: not a version-3 recorder
        assertTrue(recorder.recording);
        assertEquals(View.VISIBLE, ecg.findViewById(R.id.linButtonConnected).getVisibility());
        assertEquals(status(ecg, R.string.txt_buffering_ecg), text(ecg, R.id.txtStatus));

        ecg.findViewById(R.id.btnUnlink).performClick();
        waitFor(() -> status(ecg, R.string.status_not_linked).equals(text(ecg, R.id.txtStatus)));
        assertEquals("", PrefsHelper.getFarosPeripheral());
        assertEquals(View.VISIBLE, ecg.findViewById(R.id.linButtonNotConnected).getVisibility());
    }

    /** Service mode on opening (battery shown), then the packet count offers the spans the recorder holds. */
    @Test
    public void packetCountOffersTheStoredSpans() {
        recorder = linked(new Recorder("3.1", true, 700));
        EcgActivity ecg = openWhenServiced();
        assertEquals("85%", text(ecg, R.id.txtBatteryLevel));

        ecg.findViewById(R.id.btnPacketCount).performClick();
        Spinner spans = ecg.findViewById(R.id.spinnerPackets);
        waitFor(() -> BluetoothEcgManager.getInstance().lastPacketNumber == 700 && BluetoothEcgManager.getInstance().busyCount == 0);
        assertEquals(List.of("wbagom", "wbasst", "wbabat", "wbasdt", "wbaglp"), recorder.commands);
        assertEquals(1, spans.getAdapter().getCount()); // 700 packets: one minute, not yet five (1500)
        assertEquals(ecg.getString(R.string.txt_one_minute), spans.getAdapter().getItem(0));

        // 200 packets: less than a minute, so reading asks the recorder for nothing
        recorder.packets = 200;
        ecg.findViewById(R.id.btnPacketCount).performClick();
        waitFor(() -> BluetoothEcgManager.getInstance().lastPacketNumber == 200 && BluetoothEcgManager.getInstance().busyCount == 0);
        assertEquals(0, spans.getAdapter().getCount());
        ecg.findViewById(R.id.btnReadPackets).performClick();
        AtomicBoolean queuedAfter = new AtomicBoolean();
        AsyncTask.execute(() -> queuedAfter.set(true)); // runs after any Bluetooth step the click queued
        waitFor(queuedAfter::get);
        assertFalse(recorder.commands.contains("wbasdp"));
    }

    /** A battery query the recorder leaves unanswered is asked once more, then the screen says "try again". */
    @Test
    public void unansweredBatteryQueryEndsInTryAgain() {
        recorder = linked(new Recorder("3.1", true, 700));
        recorder.silent = "wbabat";
        EcgActivity ecg = Robolectric.buildActivity(EcgActivity.class, new Intent(app, EcgActivity.class)).setup().get();
        awaitCommands("wbagom", "wbasst", "wbabat");
        awaitCommands("wbagom", "wbasst", "wbabat", "wbabat");
        waitFor(() -> status(ecg, R.string.txt_error_try_again).equals(text(ecg, R.id.txtStatus)));
    }

    /** Upload: the span dialog, then the chosen minute read from the recorder and uploaded (tus + doAction uploadEcg). */
    @Test
    public void uploadReadsTheChosenMinuteAndUploadsIt() {
        JsonObject account = register("ecg@example.org");
        recorder = linked(new Recorder("2.4", true, 700));
        EcgActivity ecg = openWhenServiced();
        ecg.findViewById(R.id.btnUpload).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog spans = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, spans.getListView().getAdapter().getCount());
        assertEquals(ecg.getString(R.string.txt_one_minute), spans.getListView().getAdapter().getItem(0));
        shadowOf(spans).clickOnItem(0);

        JsonObject upload = awaitUploadEcg(account);
        assertEquals(account.get("user_id").getAsInt(), upload.get("user_id").getAsInt());
        assertEquals("84", upload.get("packet_size").getAsString());
        assertEquals("2.4", upload.get("firmware_version").getAsString());
        assertUploaded(upload, 400, 300, 84);
        waitFor(() -> ecg.getString(R.string.txt_uploaded_ecg).equals(text(ecg, R.id.txtProgressText)));
    }

    /** EcgService, started from the ECG screen: when the linked recorder's connection state changes, service mode runs
     * in the background. */
    @Test
    public void ecgServiceKeepsTheRecorderRecording() {
        recorder = linked(new Recorder("2.4", true, 0));
        EcgActivity ecg = openWhenServiced();
        assertTrue(ecg.findViewById(R.id.btnStartService).isShown());
        ecg.findViewById(R.id.btnStartService).performClick();
        Intent started = nextStartedService(EcgService.class);
        recorder.commands.clear();
        recorder.recording = false;
        Robolectric.buildService(EcgService.class, started).create().startCommand(0, 1);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        waitFor(() -> gatts.size() == 2); // onCreate and onStartCommand each connect
        assertEquals(1, gatts.stream().filter(g -> !shadowOf(g).isClosed()).count());
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        awaitCommands("wbagom", "wbaom9", "wbasst");
        waitFor(() -> BluetoothEcgManager.getInstance().busyCount == 0);
        assertTrue(recorder.recording);
    }

    /** Clear memory: standby, clear, then recording again. */
    @Test
    public void clearEmptiesTheRecorderAndRecordsAgain() {
        recorder = linked(new Recorder("2.4", true, 700));
        EcgActivity ecg = openWhenServiced();
        ecg.findViewById(R.id.btnClear).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitCommands("wbagom", "wbasst", "wbaoms", "wbaclr", "wbaom9");
        waitFor(() -> BluetoothEcgManager.getInstance().busyCount == 0);
        assertEquals(0, recorder.packets);
        assertTrue(recorder.recording);
    }

    /** Shut down: the recorder is told to power off and the screen says so. */
    @Test
    public void shutdownTurnsTheRecorderOff() {
        recorder = linked(new Recorder("2.4", true, 700));
        EcgActivity ecg = openWhenServiced();
        ecg.findViewById(R.id.btnShutdown).performClick();
        awaitCommands("wbagom", "wbasst", "wbaom0");
        waitFor(() -> status(ecg, R.string.txt_ecg_shutdown).equals(text(ecg, R.id.txtStatus)));
        assertFalse(recorder.on);
    }

    /**
     * During an alarm of a user with an ECG recorder the server answers with ecg_alarm_packets: the recorder's last
     * packets are read and uploaded with the alert's id.
     */
    @Test
    public void alarmUploadsTheRecordersLastPacketsWithTheAlert() {
        JsonObject account = register("alarm-ecg@example.org");
        // the account has uploaded ECGs before, so the platform asks for them
        post("doAction", auth("\"command\":\"uploadEcg\",\"extra\":\"" + server.url() + "/files/earlier\""));
        recorder = linked(new Recorder("2.4", true, 400));
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);

        holdAlarmButton();
        waitFor(() -> alertOf(account) != null);
        fix(51.05, 3.72);

        awaitCommands("wbagom", "wbaglp", "wbasdp");
        JsonObject upload = awaitUploadEcg(account);
        assertEquals(String.valueOf(alertOf(account).id), upload.get("alert_id").getAsString());
        assertEquals("84", upload.get("packet_size").getAsString());
        assertUploaded(upload, 100, 300, 84);
        assertEquals(1, alertOf(account).ecg.size());
        assertTrue(shadowOf(app.getSystemService(android.app.NotificationManager.class))
                .getNotification(BluetoothEcgManager.getInstance().NOTIFICATION_ID) != null);
    }

    /** The PIN screen of an alarm: a finger not recognised leaves it open, a recognised one stops the alarm. The
     * screen that changes the PIN offers no finger. */
    @Test
    public void fingerprintStopsTheAlarmFromThePinScreen() {
        JsonObject account = register("finger@example.org");
        PrefsHelper.setUseFingerprint(true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        CodeActivity change = Robolectric.buildActivity(CodeActivity.class,
                new Intent(app, CodeActivity.class).putExtra("type", "code3")).setup().get();
        assertEquals(View.GONE, change.findViewById(R.id.lin_fingerprint).getVisibility());
        holdAlarmButton();
        waitFor(() -> alertOf(account) != null && alertOf(account).active());

        CodeActivity code = Robolectric.buildActivity(CodeActivity.class,
                new Intent(app, CodeActivity.class).putExtra("type", "code2")).setup().get();
        assertEquals(View.VISIBLE, code.findViewById(R.id.lin_fingerprint).getVisibility());
        fingerprints.authenticationFails();
        assertFalse(code.isFinishing());
        assertTrue(app.isInAlarm());

        fingerprints.authenticationSucceeds();
        assertTrue(code.isFinishing());
        assertEquals("stopAlarm", shadowOf(code).getResultIntent().getStringExtra("type"));
        waitFor(() -> !alertOf(account).active());
        assertFalse(app.isInAlarm());
    }

    // ---- helpers

    /** Opens the ECG screen of a linked recorder and waits for its service mode (connect, record, interval...). */
    private EcgActivity openWhenServiced() {
        EcgActivity ecg = Robolectric.buildActivity(EcgActivity.class, new Intent(app, EcgActivity.class)).setup().get();
        awaitCommands("wbagom");
        String last = recorder.version.startsWith("3") ? "wbasdt" : "wbasst";
        waitFor(() -> recorder.commands.contains(last) && BluetoothEcgManager.getInstance().busyCount == 0);
        return ecg;
    }

    private static Recorder linked(Recorder r) {
        PrefsHelper.setFarosPeripheral(AmicimiApplication.getInstance(), MAC);
        PrefsHelper.setEcgVersion(r.version);
        return r;
    }

    /** Waits until the recorder has received exactly these commands (the app's sleeps set the pace). */
    private static void awaitCommands(String... commands) {
        waitFor(() -> recorder.commands.size() >= commands.length);
        assertEquals(List.of(commands), recorder.commands.subList(0, commands.length));
    }

    private void holdAlarmButton() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        long t = SystemClock.uptimeMillis();
        home.findViewById(R.id.btnActivate).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
    }

    /** The doAction uploadEcg the app sent for the account once its tus upload was done. */
    private static JsonObject awaitUploadEcg(JsonObject account) {
        java.util.function.Supplier<java.util.Optional<Platform.Action>> sent = () -> server.actions().stream()
                .filter(a -> a.userId() == account.get("user_id").getAsInt() && a.body().has("timestamp")).findFirst();
        waitFor(() -> sent.get().isPresent());
        return sent.get().get().body();
    }

    private static Platform.Alert alertOf(JsonObject account) {
        return server.alerts().stream().filter(a -> a.userId == account.get("user_id").getAsInt()).findFirst().orElse(null);
    }

    /** The tus upload named in the doAction holds count packets of size bytes, the first being packet first. */
    private static void assertUploaded(JsonObject upload, int first, int count, int size) {
        String url = upload.get("extra").getAsString();
        ReplacementServer.TusUpload tus = server.tusUploads().get(url.substring(url.lastIndexOf('/') + 1));
        assertEquals(count * size, tus.length);
        assertEquals(tus.length, tus.offset());
        byte[] bytes = tus.bytes();
        assertArrayEquals(Recorder.packet(first, size), java.util.Arrays.copyOfRange(bytes, 0, size));
        assertArrayEquals(Recorder.packet(first + count - 1, size), java.util.Arrays.copyOfRange(bytes, bytes.length - size, bytes.length));
        assertTrue(upload.get("timestamp").getAsLong() > 0);
    }

    private static String status(EcgActivity ecg, int text) {
        return ecg.getString(R.string.txt_status_ecg) + ": " + ecg.getString(text);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Every RFCOMM socket the app opens to a device reaches the simulated recorder. */
    @Implements(BluetoothDevice.class)
    public static class RecorderDevice extends ShadowBluetoothDevice {
        @Override
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            return recorder.socket();
        }

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            return recorder.socket();
        }
    }

    /**
     * The ECG recorder at the far end of an RFCOMM socket, speaking the protocol BluetoothEcgManager sends and reads:
     * ASCII commands ended by CR, or six characters and four little-endian bytes and CR (wbasdp, wbasdt,
     * wbasst), "poll" bare; each reply in one burst; after wbasdp the stored packets from the asked one are streamed.
     * A packet carries its number in its first four bytes. Writing to a closed socket fails, as on a device.
     */
    static final class Recorder {
        final String version;
        volatile boolean recording, on = true;
        volatile int packets;
        volatile String silent; // a command left unanswered
        final List<String> commands = new CopyOnWriteArrayList<>();
        private final List<PipedOutputStream> feeds = new CopyOnWriteArrayList<>();

        Recorder(String version, boolean recording, int packets) {
            this.version = version;
            this.recording = recording;
            this.packets = packets;
        }

        static byte[] packet(int number, int size) {
            return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putInt(number).array();
        }

        BluetoothSocket socket() {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            if (!on) {
                shadow.setConnectException(new IOException("recorder off"));
                try {
                    socket.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            PipedOutputStream feed = shadow.getInputStreamFeeder();
            feeds.add(feed);
            shadow.setOutputStream(new PipedOutputStream() {
                private final ByteArrayOutputStream command = new ByteArrayOutputStream();
                private boolean closed;

                @Override
                public void write(int b) throws IOException {
                    if (closed || !on || !socket.isConnected()) throw new IOException("not connected");
                    command.write(b);
                    String c = command.toString(StandardCharsets.ISO_8859_1);
                    boolean binary = c.startsWith("wbasdp") || c.startsWith("wbasdt") || c.startsWith("wbasst");
                    if (c.equals("poll") || (binary ? c.length() == 11 : b == '\r')) {
                        command.reset();
                        answer(c, feed);
                    }
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    for (int i = 0; i < len; i++) write(b[off + i]);
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                    closed = true;
                }
            });
            return socket;
        }

        private void answer(String c, PipedOutputStream feed) throws IOException {
            String name = c.length() < 6 ? c : c.substring(0, 6);
            commands.add(name);
            if (name.equals(silent)) return;
            int size = version.startsWith("3") ? 108 : 84;
            switch (name) {
                case "poll":
                    return;
                case "wbagom":
                    feed.write(ascii(recording ? "wbaom9\r" : "wbaoms\r"));
                    break;
                case "wbaom9":
                    recording = true;
                    feed.write(ascii("wbaom9\r"));
                    break;
                case "wbaoms":
                    recording = false;
                    feed.write(ascii("wbaoms\r"));
                    break;
                case "wbaom0":
                    feed.write(ascii("wbaack\r"));
                    on = recording = false;
                    break;
                case "wbaglp":
                    feed.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(ascii("glp")).putInt(packets).put((byte) '\r').array());
                    break;
                case "wbainf":
                    feed.write(ascii(version + "\r"));
                    break;
                case "wbabat":
                    feed.write(ascii("wbabat85\r"));
                    break;
                case "wbaclr":
                    packets = 0;
                    feed.write(ascii("wbaack\r"));
                    break;
                case "wbasdp":
                    feed.write(ascii("wbaack\r"));
                    int first = ByteBuffer.wrap(ascii(c), 6, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(), last = packets;
                    Thread stream = new Thread(() -> {
                        try {
                            for (int p = first; p < last; p++) feed.write(packet(p, size));
                        } catch (IOException e) {
                            // the app closed the link
                        }
                    }, "ecg-recorder-stream");
                    stream.setDaemon(true);
                    stream.start();
                    break;
                default: // wbasst, wbasdt, wbasds, wbarmf
                    feed.write(ascii("wbaack\r"));
            }
            feed.flush();
        }

        private static byte[] ascii(String s) {
            return s.getBytes(StandardCharsets.ISO_8859_1);
        }

        void off() {
            on = false;
            for (PipedOutputStream feed : feeds) {
                try {
                    feed.close();
                } catch (IOException e) {
                    // already gone
                }
            }
        }
    }
}
