/*
 * Runs a full-screen ECG screen as the front end of the shared BluetoothEcgManager singleton.
 * Button handlers usually call prepareController to bind the manager to this activity and reset
 * it, clear its alarmActive and serviceMode flags, and then start one action such as linking,
 * recording, reading packets or shutting down the device. updateProgress, resetProgress,
 * setStatusText, setBusy, showToast and the upload dialogs post their UI work to the main thread,
 * so they can be called from other threads. onResume rebuilds the screen from the manager's state
 * and may return the manager to service mode. releaseController detaches and closes the manager
 * when the screen is left.
 */
package be.elmemex.amicimi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import be.elmemex.amicimi.receiver.EcgService;
import be.elmemex.amicimi.utils.PrefsHelper;
import be.elmemex.amicimi.utils.bluetooth.BluetoothEcgManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EcgActivity extends Activity {

    private final String tag = getClass().getSimpleName();
    private TextView statusText;
    private Button linkButton;
    private Button unLinkButton;
    private Button uploadButton;
    private Button startRecordingButton;
    private Button shutdownButton;
    private Button clearButton;
    private Button bluetoothIntervalButton;
    private Button packetCountButton;
    private Button readPacketsButton;
    private Button startServiceButton;
    private Button stopServiceButton;
    private Button retryButton;

    /**
     * Set once the upload dialog has been posted and cleared only by uploadStart, so repeated
     * showUploadDialog calls show a single dialog until an upload actually starts.
     */
    private boolean uploadPending;
    /**
     * Mirrors the last setBusy value; onBackPressed reads it to decide whether leaving needs
     * confirmation.
     */
    private boolean busy;
    private Button connectButton;

    private Spinner packetSpinner;
    private LinearLayout connectedLayout;
    private LinearLayout notConnectedLayout;
    private LinearLayout progressLayout;

    /**
     * Assigned only at the end of onCreate; toastHandler and every AlertDialog here build on it,
     * so none of them can be used before onCreate has finished.
     */
    Context context;
    /**
     * Index last picked in packetSpinner, kept in step by its selection listener; readPacketsClick
     * maps it to a packet span.
     */
    private int selectedPacket;
    static List<String> items = new ArrayList<String>();

    /**
     * Expects a String in msg.obj and shows it as a long toast on the UI thread; any other object
     * type fails the cast.
     */
    public Handler toastHandler;
    private BluetoothEcgManager ecgController;
    private ProgressBar progressBar;
    private ProgressBar dataProgressBar;
    private TextView progressText;
    private LinearLayout debugLayout;
    private LinearLayout retryLayout;
    private ProgressDialog loadingDialog;
    private ImageView batteryImage;
    private TextView batteryText;

    /**
     * Handler for managing modal loading dialog
     */
    public Handler loadingHandler = new Handler(){
        // A message whose what is 1 shows the modal loading dialog, and any other value dismisses
        // it. Exceptions are swallowed, so a message that arrives before loadingDialog exists or
        // after the window is gone has no effect.
        @Override
        public void handleMessage(Message msg){
            try{
                if (msg.what ==1){
                    loadingDialog.show();
                }else{
                    loadingDialog.dismiss();
                }
            }catch (Exception ex){}
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title request has to come before setContentView, or the framework rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_ecg);

        busy = false;
        // Any running background EcgService is stopped on entry, and activeSession is cleared
        // below, so this screen starts with no session running.
        AmicimiApplication.getInstance().stopService(new Intent(AmicimiApplication.getInstance(), EcgService.class));
        selectedPacket = 0;
        // Not cancelable, so only a loadingHandler message with a what other than 1 closes it.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setTitle(getResources().getString(R.string.txt_loading));
        loadingDialog.setMessage(getResources().getString(R.string.txt_wait));
        loadingDialog.setCancelable(false);

        toastHandler = new Handler() {
            public void handleMessage(Message msg) {
                final String text = (String) msg.obj;

                runOnUiThread(new Runnable(){
                    public void run() {
                        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                    }});
            }
        };

        BluetoothEcgManager.getInstance().activeSession = false;


        linkButton = (Button) findViewById(R.id.btnLink);
        unLinkButton =  (Button) findViewById(R.id.btnUnlink);
        uploadButton = (Button) findViewById(R.id.btnUpload);
        startRecordingButton = (Button) findViewById(R.id.btnStartRecording);
        shutdownButton = (Button) findViewById(R.id.btnShutdown);
        clearButton = (Button) findViewById(R.id.btnClear);
        bluetoothIntervalButton = (Button) findViewById(R.id.btnBluetoothInterval);
        packetCountButton = (Button) findViewById(R.id.btnPacketCount);
        readPacketsButton = (Button) findViewById(R.id.btnReadPackets);
        startServiceButton = (Button) findViewById(R.id.btnStartService);
        stopServiceButton = (Button) findViewById(R.id.btnStopService);
        retryButton = (Button) findViewById(R.id.btnRetryConnect);
        connectButton = (Button) findViewById(R.id.btnConnect);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        dataProgressBar = (ProgressBar) findViewById(R.id.progressBarData);
        progressText = (TextView) findViewById(R.id.txtProgressText);
        notConnectedLayout = (LinearLayout) findViewById(R.id.linButtonNotConnected);
        connectedLayout = (LinearLayout) findViewById(R.id.linButtonConnected);
        progressLayout = (LinearLayout) findViewById(R.id.linProgress);
        debugLayout = (LinearLayout) findViewById(R.id.linDebug);
        retryLayout = (LinearLayout) findViewById(R.id.linRetryConnect);
        statusText = (TextView) findViewById(R.id.txtStatus);
        batteryImage = (ImageView) findViewById(R.id.imgBattery);
        batteryText = (TextView) findViewById(R.id.txtBatteryLevel);

        // Both panels start hidden, and onResume later reads the progress panel's visibility to
        // decide whether a session is active.
        progressLayout.setVisibility(LinearLayout.GONE);
        debugLayout.setVisibility(LinearLayout.GONE);

        packetSpinner = (Spinner) findViewById(R.id.spinnerPackets);
        packetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(parent.getItemAtPosition(position) != null){
                }
                // The position is stored without checking the item, so the "none" entry at
                // position 0 also sets selectedPacket to 0.
                selectedPacket = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Set last, after every view lookup; toastHandler and the dialogs depend on it.
        context = this;

        setProgressVisible(false);
    }

    @Override
    public void onResume(){
        super.onResume();
        // A visible progress panel means a transfer is in progress, so activeSession is restored
        // to true; a hidden one marks the session inactive.
        if(progressLayout.getVisibility() == LinearLayout.GONE) {
            BluetoothEcgManager.getInstance().activeSession = false;
        }else{
            BluetoothEcgManager.getInstance().activeSession = true;
        }

        // A non-empty saved peripheral address counts as linked. updateLinkState may then replace
        // this status text when the manager reports no saved device.
        if(!PrefsHelper.getFarosPeripheral().equals("")) {
            setStatusText(getResources().getString(R.string.txt_ecg_status_linked));
        }
        // Order matters: the link state chooses the visible layouts, the spinner is refilled from
        // lastPacketNumber, and the manager is rebound to this activity before syncControllerState
        // may restart service mode.
        updateLinkState();
        populatePacketSpinner();
        prepareController();
        updateProgressVisibility();
        syncControllerState();
        updateBattery();
    }

    private void syncControllerState() {
        // Service mode is resumed only when the manager reports no busy work, a peripheral is
        // saved and no transfer progress is showing, so an ongoing read is not interrupted.
        if(BluetoothEcgManager.getInstance().busyCount == 0 && !PrefsHelper.getFarosPeripheral().equals("") && progressLayout.getVisibility() == LinearLayout.GONE) {
            BluetoothEcgManager.getInstance().startServiceMode();
        }
        // Runs even when service mode is not started, so the busy buttons match the manager's
        // current state.
        BluetoothEcgManager.getInstance().updateBusyUi();
    }

    /**
     * The level is held as a string; a value that does not parse as an integer throws, which is
     * caught and logged below, and the icon and text are left unchanged.
     */
    public void updateBattery(){
        // pick the battery icon and text from the reported battery level
        try{
            if(batteryImage != null) {
                String levelText = "";
                int batteryImageID = R.drawable.battery_unknown;
                // A null or empty level keeps the unknown icon and an empty text. Ranges: 75 and
                // above is full, 25 to 74 halfway, 10 to 24 quarter, below 10 empty. The branches
                // are checked in order, so the shared edges go to the higher branch; for example
                // "25" shows the halfway icon and the text "25%".
                if(BluetoothEcgManager.getInstance().batteryLevel != null && !BluetoothEcgManager.getInstance().batteryLevel.equals("")) {
                    if (Integer.parseInt(BluetoothEcgManager.getInstance().batteryLevel) >= 75) {
                        batteryImageID = R.drawable.battery_full;
                        levelText = BluetoothEcgManager.getInstance().batteryLevel + "%";
                    } else if (Integer.parseInt(BluetoothEcgManager.getInstance().batteryLevel) <= 75 && Integer.parseInt(BluetoothEcgManager.getInstance().batteryLevel) >= 25) {
                        batteryImageID = R.drawable.battery_halfway;
                        levelText = BluetoothEcgManager.getInstance().batteryLevel + "%";
                    } else if (Integer.parseInt(BluetoothEcgManager.getInstance().batteryLevel) <= 25 && Integer.parseInt(BluetoothEcgManager.getInstance().batteryLevel) >= 10) {
                        batteryImageID = R.drawable.battery_quarter;
                        levelText = BluetoothEcgManager.getInstance().batteryLevel + "%";
                    } else if (Integer.parseInt(BluetoothEcgManager.getInstance().batteryLevel) <= 10) {
                        batteryImageID = R.drawable.battery_empty;
                        levelText = BluetoothEcgManager.getInstance().batteryLevel + "%";
                    }
                }

                this.batteryText.setText(levelText);
                // From Lollipop on, getDrawable takes a theme; older versions only have the
                // deprecated single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.batteryImage.setImageDrawable(getResources().getDrawable( batteryImageID, getApplicationContext().getTheme() ) );
                } else {
                    //noinspection deprecation
                    this.batteryImage.setImageDrawable(getResources().getDrawable( batteryImageID) );
                }
            }
        }catch(Exception ex){
            Log.e(tag, ex.getMessage());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    public void showToast(final String toast)
    {
        // Posts to the main looper, so this can be called from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run()
            {
                Toast.makeText(EcgActivity.this, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }


    public void setProgressVisible(final boolean visible){
        // runOnUiThread runs the change at once on the UI thread and queues it from any other
        // thread.
        runOnUiThread (new Runnable() {
            public void run() {
                if(visible){
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }else{
                    progressBar.setVisibility(ProgressBar.GONE);
                }
            }});

    }

    @Override
    protected void onDestroy() {
        Log.d(tag,"onDestroy");
        // Leaving the screen always shuts the manager's session and Bluetooth down and detaches
        // this activity from it.
        releaseController();
        if(!PrefsHelper.getFarosPeripheral().equals("")) {

        }
        super.onDestroy();
    }

    private void releaseController() {
        // The alarm flag is cleared and the activity detached before the session is stopped,
        // Bluetooth closed and the manager deactivated.
        BluetoothEcgManager.getInstance().alarmActive = false;
        BluetoothEcgManager.getInstance().setActivity(null);
        BluetoothEcgManager.getInstance().stopEcgSession();
        BluetoothEcgManager.getInstance().closeBluetooth();
        BluetoothEcgManager.getInstance().deactivate();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(tag, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        // Only a RESULT_OK for request code 1 changes anything: it sets the title from the "title"
        // extra and refreshes the options menu. Other OK request codes are logged, and non-OK
        // results are ignored.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 1:
                        if (resultCode == RESULT_OK) {
                            setTitle(data.getStringExtra("title"));
                            invalidateOptionsMenu();
                        }
                        break;
                    default:
                        Log.w(tag, "Unknown requestCode encountered in onActivityResult.  Ignoring code:" + requestCode);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Update visibility of buttons based on user status
     */
    public boolean updateLinkState(){
        // Returns true when the manager has a saved device, even if no session is active.
        boolean linked = false;
        // No saved device: the link button offers linking, all device functions are disabled, the
        // not-connected panel shows, and progress is reset to 0, which hides the progress panel.
        if(!BluetoothEcgManager.getInstance().hasSavedDevice()){
            linkButton.setText(R.string.txt_link);
            startRecordingButton.setEnabled(false);
            bluetoothIntervalButton.setEnabled(false);
            packetCountButton.setEnabled(false);
            readPacketsButton.setEnabled(false);
            startServiceButton.setEnabled(false);
            stopServiceButton.setEnabled(false);
            connectButton.setEnabled(false);
            notConnectedLayout.setVisibility(LinearLayout.VISIBLE);
            connectedLayout.setVisibility(LinearLayout.GONE);
            setStatusText(getResources().getString(R.string.status_not_linked));
            progressText.setText(getResources().getString(R.string.txt_progress_not_active));
            dataProgressBar.setProgress(0);
            retryLayout.setVisibility(LinearLayout.GONE);
            batteryImage.setVisibility(LinearLayout.GONE);
            updateProgressVisibility();
        }else{
            linked = true;
            // Saved device with an active session: the connected controls show and are enabled,
            // progress is reset, and the battery icon becomes visible.
            if(BluetoothEcgManager.getInstance().activeSession){
                linkButton.setText(R.string.txt_unlink);
                startRecordingButton.setEnabled(true);
                bluetoothIntervalButton.setEnabled(true);
                packetCountButton.setEnabled(true);
                readPacketsButton.setEnabled(true);
                startServiceButton.setEnabled(true);
                stopServiceButton.setEnabled(true);
                connectButton.setEnabled(true);
                notConnectedLayout.setVisibility(LinearLayout.GONE);
                connectedLayout.setVisibility(LinearLayout.VISIBLE);
                progressText.setText(getResources().getString(R.string.txt_progress_not_active));
                dataProgressBar.setProgress(0);
                batteryImage.setVisibility(LinearLayout.VISIBLE);
                updateProgressVisibility();
                retryLayout.setVisibility(LinearLayout.GONE);
            }else {
                // Saved device without an active session: only the retry panel shows, and its
                // button leads to retryConnectClick.
                retryLayout.setVisibility(LinearLayout.VISIBLE);
                notConnectedLayout.setVisibility(LinearLayout.GONE);
                connectedLayout.setVisibility(LinearLayout.GONE);
                batteryImage.setVisibility(LinearLayout.GONE);
            }
        }
        return linked;
    }

    public void updateProgressVisibility(){
        // The data progress bar decides the panel: 0 hides it and any other value shows it.
        // onResume relies on this to work out activeSession.
        if(dataProgressBar.getProgress() == 0){
            progressLayout.setVisibility(LinearLayout.GONE);
        }else{
            progressLayout.setVisibility(LinearLayout.VISIBLE);
        }
    }





    /**
     * Start automatic BT linking
     *
     * @param view
     */
    public void linkClick(View view) {
        // Binds and resets the manager first, and sets the link request before auto-linking
        // starts; the screen is then refreshed at once from the manager's state.
        prepareController();
        BluetoothEcgManager.getInstance().setLinkRequested(true);
        BluetoothEcgManager.getInstance().startAutoLink();
        updateLinkState();
    }

    /**
     * Shut down the ECG device
     *
     * @param view
     */
    public void shutdownClick(View view) {
        prepareController();
        // Clearing alarmActive and serviceMode before each manual command, as here, keeps the
        // manager out of its alarm and background modes during the user's action.
        BluetoothEcgManager.getInstance().alarmActive = false;
        BluetoothEcgManager.getInstance().serviceMode = false;
        BluetoothEcgManager.getInstance().shutdownDevice();
    }

    /**
     * Start selected BT function
     *
     * @param view
     */
    public void bluetoothIntervalClick(View view) {
        // Unlike most handlers this one does not call prepareController, so it relies on the
        // manager already being bound. An IOException only prints a stack trace.
        try{
            BluetoothEcgManager.getInstance().alarmActive = false;
            BluetoothEcgManager.getInstance().serviceMode = false;
            BluetoothEcgManager.getInstance().setBluetoothInterval(false);
        }catch(IOException e){
            e.printStackTrace();
        }

    }

    /**
     * Start recording
     *
     * @param view
     */
    public void startRecording(View view) {
        prepareController();
        BluetoothEcgManager.getInstance().alarmActive = false;
        BluetoothEcgManager.getInstance().serviceMode = false;
        BluetoothEcgManager.getInstance().startRecording(false);
    }

    private void prepareController() {
        // Context and activity are set before reset, so the reset manager already reports to this
        // screen.
        BluetoothEcgManager.getInstance().setContext(this);
        BluetoothEcgManager.getInstance().setActivity(this);
        BluetoothEcgManager.getInstance().reset();
    }

    public void packetCountClick(View view) {
        prepareController();
        BluetoothEcgManager.getInstance().alarmActive = false;
        BluetoothEcgManager.getInstance().serviceMode = false;
        BluetoothEcgManager.getInstance().readLastPacketNumber(false);
    }

    /**
     * Stores the flag at once for onBackPressed, while the five buttons (upload, shutdown, clear,
     * unlink, retry) change on the UI thread: all disabled while busy, all enabled otherwise.
     */
    public void setBusy(final boolean isBusy){
        busy = isBusy;
        runOnUiThread(new Runnable() {
            public void run() {
                if(isBusy){
                    uploadButton.setEnabled(false);
                    shutdownButton.setEnabled(false);
                    clearButton.setEnabled(false);
                    unLinkButton.setEnabled(false);
                    retryButton.setEnabled(false);
                }else{
                    uploadButton.setEnabled(true);
                    shutdownButton.setEnabled(true);
                    clearButton.setEnabled(true);
                    unLinkButton.setEnabled(true);
                    retryButton.setEnabled(true);
                }
            }});

    }

    public void populatePacketSpinner(){
        List<String> packetNames = new ArrayList<String>();
        // Zero stored packets gives a single "none" entry and disables reading.
        if(BluetoothEcgManager.getInstance().lastPacketNumber == 0){
            packetNames.add(getString(R.string.txt_none));
            readPacketsButton.setEnabled(false);
        }else{

            // Each span is offered only when at least twice that many packets are stored, because
            // integer division must exceed 1. packetOffset ends equal to the number of entries
            // added. Example: 3000 packets gives 3000/300 = 10 and 3000/1500 = 2, so one and five
            // minutes are listed and packetOffset is 2. Below 600 packets the list stays empty
            // while reading is still enabled.
            BluetoothEcgManager.getInstance().packetOffset = 0;
            if(BluetoothEcgManager.getInstance().lastPacketNumber / 300 > 1){
                packetNames.add(getString(R.string.txt_one_minute));
                BluetoothEcgManager.getInstance().packetOffset = 1;
            }
            if(BluetoothEcgManager.getInstance().lastPacketNumber / 1500 > 1){
                packetNames.add(getString(R.string.txt_five_minutes));
                BluetoothEcgManager.getInstance().packetOffset = 2;
            }
            if(BluetoothEcgManager.getInstance().lastPacketNumber / 9000 > 1){
                packetNames.add(getString(R.string.txt_thirty_minutes));
                BluetoothEcgManager.getInstance().packetOffset = 3;
            }
            if(BluetoothEcgManager.getInstance().lastPacketNumber / 18000 > 1){
                packetNames.add(getString(R.string.txt_one_hour));
                BluetoothEcgManager.getInstance().packetOffset = 4;
            }
            if(BluetoothEcgManager.getInstance().lastPacketNumber / 36000 > 1){
                packetNames.add(getString(R.string.txt_two_hours));
                BluetoothEcgManager.getInstance().packetOffset = 5;
            }
            if(BluetoothEcgManager.getInstance().lastPacketNumber / 72000 > 1){
            }
            readPacketsButton.setEnabled(true);
        }
        // Replacing the adapter on every resume rebuilds the list from the current
        // lastPacketNumber.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, packetNames);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        packetSpinner.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Start reading the selected number of packets from the device
     *
     * @param view
     */
    public void readPacketsClick(View view) {
        // Spans in packets: 300 for one minute, then 1500, 9000, 18000, 36000 and 72000 for the
        // larger choices, matching the spinner labels in order.
        int packetCount = 300;
        int lastPacket = BluetoothEcgManager.getInstance().lastPacketNumber;
        int startPacket;
        // A selected position equal to packetOffset reads the whole store, which makes startPacket
        // 0.
        if(packetSpinner.getSelectedItemPosition() == BluetoothEcgManager.getInstance().packetOffset){
            packetCount = BluetoothEcgManager.getInstance().lastPacketNumber;
        }else{
            // Any other position maps through selectedPacket; for example position 1 reads 1500
            // packets. With the "none" entry at position 0, 300 is taken, and with 0 stored
            // packets startPacket goes negative, so the read is skipped.
            if(selectedPacket == 0){
                packetCount = 300;
            }else if(selectedPacket == 1){
                packetCount = 1500;
            }else if(selectedPacket == 2){
                packetCount = 9000;
            }else if(selectedPacket == 3){
                packetCount = 18000;
            }else if(selectedPacket == 4){
                packetCount = 36000;
            }else if(selectedPacket == 5){
                packetCount = 72000;
            }
        }
        // The read ends at the newest packet. With 2000 stored and one minute chosen, reading
        // starts at 1700. A span longer than what is stored would start below 0, so nothing is read.
        startPacket = lastPacket - packetCount;
        if(startPacket < 0){
            return;
        }
        BluetoothEcgManager.getInstance().alarmActive = false;
        BluetoothEcgManager.getInstance().serviceMode = false;
        // The threshold is set before the read starts, so the manager knows how many packets this
        // read covers.
        BluetoothEcgManager.getInstance().setPacketThreshold(packetCount);
        BluetoothEcgManager.getInstance().readPackets(startPacket, false);

    }

    /**
     * Start background sync service
     *
     * @param view
     */
    public void startServiceClick(View view) {
        // Starts the service with the activity as context, while the stop handler uses the
        // application context; both name the same EcgService class.
        startService(new Intent(this, EcgService.class));
    }

    /**
     * Stop background sync service
     *
     * @param view
     */
    public void stopServiceClick(View view) {
        AmicimiApplication.getInstance().stopService(new Intent(AmicimiApplication.getInstance(), EcgService.class));
    }

    /**
     * Force a bluetooth connect
     *
     * @param view
     */
    public void connectClick(View view) {
        Log.d(tag, "btn clicked");
        BluetoothEcgManager.getInstance().alarmActive = false;
        BluetoothEcgManager.getInstance().serviceMode = false;
        // Like bluetoothIntervalClick, this does not rebind the manager first.
        BluetoothEcgManager.getInstance().connectToButton(false);
    }

    /**
     * Force an alarm, for testing only
     *
     * @param view
     */
    public void testAlarmClick(View view) {
        BluetoothEcgManager.getInstance().alarmActive = false;
        BluetoothEcgManager.getInstance().serviceMode = false;
        // The arguments are passed as given to the manager's alarm routine, with alarm and service
        // flags cleared beforehand.
        BluetoothEcgManager.getInstance().startAlarm("0", true, 300, true);
    }

    /**
     * Force a kill to stop the current bluetooth connection
     *
     * @param view
     */
    public void killClick(View view) {
        // Stops only the ECG session and leaves Bluetooth and the saved link in place, unlike
        // unLinkClick.
        BluetoothEcgManager.getInstance().stopEcgSession();
    }

    /**
     * Start an upload
     *
     * @param view
     */
    public void uploadStart(View view) {
        // Clearing the flag first lets the next showUploadDialog call show a dialog again once the
        // automatic read runs.
        uploadPending = false;
        BluetoothEcgManager.getInstance().startAutoReadPackets();
    }

    /**
     * Ask how much recorded data to upload, or warn when too little is available
     */
    public void showUploadDialog() {
        // The packet count is taken once here, before posting, so the dialog and its choice
        // listener work from the same value even if lastPacketNumber changes later.
        if (uploadPending == false) {
            int packets = BluetoothEcgManager.getInstance().lastPacketNumber;
            uploadPending = true;
            // Fewer than 300 packets, one minute's span, is not enough for any choice, so only a
            // warning with an OK button appears. The second setCancelable call overrides the
            // first, so the warning cannot be dismissed with back.
            if (packets < 300) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builderAlarm = new AlertDialog.Builder(context);
                        builderAlarm.setMessage(R.string.txt_ecg_not_enough_packets);
                        builderAlarm.setCancelable(true);
                        builderAlarm.setTitle(R.string.txt_warning);
                        builderAlarm.setCancelable(false);
                        builderAlarm.setPositiveButton(R.string.txt_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alertDialogAlarm = builderAlarm.create();
                        alertDialogAlarm.show();
                    }
                });
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        final AlertDialog.Builder builderAlarm = new AlertDialog.Builder(context);
                        builderAlarm.setTitle(R.string.txt_ecg_time_pick_upload);
                        final List<String> packetNames = new ArrayList<String>();
                        // Unlike the spinner, a span is offered here once at least one full span
                        // is stored (>= 1). Because the thresholds grow, the list is always a
                        // prefix of the span order, so a tapped index i means span i. Example:
                        // 2000 packets gives 2000/300 = 6 and 2000/1500 = 1, so one and five
                        // minutes are listed.
                        if (BluetoothEcgManager.getInstance().lastPacketNumber / 300 >= 1) {
                            packetNames.add(getString(R.string.txt_one_minute));
                        }
                        if (BluetoothEcgManager.getInstance().lastPacketNumber / 1500 >= 1) {
                            packetNames.add(getString(R.string.txt_five_minutes));
                        }
                        if (BluetoothEcgManager.getInstance().lastPacketNumber / 9000 >= 1) {
                            packetNames.add(getString(R.string.txt_thirty_minutes));
                        }
                        if (BluetoothEcgManager.getInstance().lastPacketNumber / 18000 >= 1) {
                            packetNames.add(getString(R.string.txt_one_hour));
                        }
                        if (BluetoothEcgManager.getInstance().lastPacketNumber / 36000 >= 1) {
                            packetNames.add(getString(R.string.txt_two_hours));
                        }

                        final CharSequence[] specs = packetNames.toArray(new CharSequence[packetNames.size()]);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int chosen) {
                                dialog.dismiss();
                                int packetCount = 300;
                                int startPacket;
                                switch (chosen) {
                                    case 0:
                                        packetCount = 300;
                                        break;
                                    case 1:
                                        packetCount = 1500;
                                        break;
                                    case 2:
                                        packetCount = 9000;
                                        break;
                                    case 3:
                                        packetCount = 18000;
                                        break;
                                    case 4:
                                        packetCount = 36000;
                                        break;
                                    case 5:
                                        packetCount = 72000;
                                        break;
                                }
                                // Since only spans that fit are listed, startPacket is never
                                // negative; choosing five minutes with 2000 packets gives 2000 -
                                // 1500 = 500.
                                startPacket = packets - packetCount;
                                BluetoothEcgManager.getInstance().alarmActive = false;
                                BluetoothEcgManager.getInstance().serviceMode = false;
                                BluetoothEcgManager.getInstance().setPacketThreshold(packetCount);
                                // The notification is shown before readPackets starts, so the user
                                // sees that the device is being searched for.
                                BluetoothEcgManager.getInstance().showNotification(AmicimiApplication.getInstance().getString(R.string.txt_ecg_looking_for_device), BluetoothEcgManager.getInstance().NOTIFICATION_ID);
                                BluetoothEcgManager.getInstance().readPackets(startPacket, false);
                            }
                        };

                        builderAlarm.setItems(specs, listener);
                        // Backing out of the choice list resets the manager's state instead of
                        // starting a read.
                        builderAlarm.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                BluetoothEcgManager.getInstance().resetState();
                            }
                        });
                        builderAlarm.show();
                    }
                });
            }
        }
    }

    public void updateProgress(final int progress, final String text){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // Indeterminate mode is switched off so the numeric value is drawn. A non-zero
                // value also reveals the progress panel through updateProgressVisibility.
                dataProgressBar.setIndeterminate(false);
                dataProgressBar.setProgress(progress);
                updateProgressVisibility();
                progressText.setText(text);
            }});
    }
    public void resetProgress(final String text){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // Setting progress to 0 hides the progress panel through updateProgressVisibility,
                // which onResume then treats as no active session.
                dataProgressBar.setIndeterminate(false);
                dataProgressBar.setProgress(0);
                updateProgressVisibility();
                progressText.setText(text);
            }});
    }
    public void setStatusText(final String text){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // The shown text always carries the ECG status prefix. Receiving exactly the
                // "error, try again" string also stops the ECG session, so this display call has a
                // side effect.
                statusText.setText(getString(R.string.txt_status_ecg) + ": " + text);
                if(text.equals(getString(R.string.txt_error_try_again))){
                    BluetoothEcgManager.getInstance().stopEcgSession();
                }
            }});
    }


    public void unLinkClick(View view){
        prepareController();
        // The link request is cleared and the bond removed before the saved peripheral address and
        // ECG version are cleared, and only then is the screen refreshed. After that the
        // background service, the session and Bluetooth are all shut down.
        BluetoothEcgManager.getInstance().setLinkRequested(false);
        BluetoothEcgManager.getInstance().removeBond();
        PrefsHelper.setFarosPeripheral(this, "");
        PrefsHelper.setEcgVersion("");
        updateLinkState();
        AmicimiApplication.getInstance().stopService(new Intent(AmicimiApplication.getInstance(), EcgService.class));
        BluetoothEcgManager.getInstance().stopEcgSession();
        BluetoothEcgManager.getInstance().closeBluetooth();
    }
    @Override
    public void onBackPressed() {
        // activeSession is cleared even when the user then chooses to stay, so onResume will work
        // it out again from the progress panel.
        BluetoothEcgManager.getInstance().activeSession = false;
        // While busy, leaving needs confirmation. Yes releases the manager and finishes; no keeps
        // the screen. When not busy, the default back handling runs and onDestroy does the
        // release.
        if(busy){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.txt_leave_ecg_warning);
            builder.setCancelable(true);
            builder.setTitle(R.string.txt_warning);
            builder.setPositiveButton(R.string.txt_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            releaseController();
                            finish();
                        }
                    });
            builder.setNegativeButton(R.string.txt_no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Clear device of all packets
     *
     * @param view
     */
    public void clearDeviceClick(View view) {
        // Clearing erases every stored packet, so the request goes to the manager only after the
        // user confirms.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.txt_ecg_confirm_clear);
        builder.setCancelable(true);
        builder.setTitle(R.string.txt_warning);
        builder.setPositiveButton(R.string.txt_yes,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    BluetoothEcgManager.getInstance().requestDeviceClear();
                }
            });
        builder.setNegativeButton(R.string.txt_no,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void retryConnectClick(View view){
        // Rebinds the manager, then tries to return to service mode under the same conditions as
        // onResume: nothing busy, a peripheral saved and no progress showing.
        prepareController();
        syncControllerState();
    }
}
