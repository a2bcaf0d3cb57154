package be.elmemex.amicimi.utils.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import be.elmemex.amicimi.AmicimiApplication;
import be.elmemex.amicimi.R;
import be.elmemex.amicimi.utils.PrefsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Thread that appends raw bytes from a Bluetooth socket to the ECG file, then uploads once enough
 * packets arrived, input stalls or reading fails.
 */
public class PacketReader extends Thread {

    public enum ProtocolVersion {
        AW_PROTOCOL_V_0_5, AW_PROTOCOL_V_0_6, AW_PROTOCOL_V_0_7, AW_PROTOCOL_V_0_8, AW_PROTOCOL_V_1_0
    }

    /**
     * Sent to the handler under the "status" bundle key when reading stops after an error.
     */
    public static final int STATUS_ERROR                        = 911;

    private final BluetoothSocket socket;           // BluetoothSocket for getting inputStream
    private volatile InputStream inputStream = null; // Fast access to inputStream
    private Handler handler;                        // Handler that receives the error status

    private volatile boolean keepReading = true;    // Keep reading if true
    private ProtocolVersion protocol = ProtocolVersion.AW_PROTOCOL_V_0_6;

    volatile FileOutputStream outputStream;
    private int sampleRate = 100;

    private int readIndex = 1;

    volatile boolean uploading = false;
    private int errorCount = 0;

    /**
     * Watchdog counter since last packet has been processed (incoming)
     */
    private CountDownTimer retryTimer = new CountDownTimer(5000L, 1000L) {
        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
            Log.d("ReadThreadFile", "retryTimer finished, uploading...");
            finishReading();
        }
    };

    /**
     * Called when it got a connected socket.
     * @param inputSocket       BluetoothSocket for getting inputStream
     * @param textView          TextView (not used)
     * @param handler           Handler that receives the error status
     */
    public PacketReader(BluetoothSocket inputSocket, ProtocolVersion protocol, TextView textView, Handler handler) {
        uploading = false;
        socket          = inputSocket;          // Set the socket for reading the inputstream
        this.handler    = handler;              // Handler to show status
        this.protocol   = protocol;           // Protocol type
    }

    /**
     * Run the reading thread
     */
    public void run() {
        uploading = false;
        // Only protocol 1.0 is read; for any other version the thread ends at once.
        if (protocol == ProtocolVersion.AW_PROTOCOL_V_1_0) {
            try {
                readBufferingProtocolData();
            } catch (Exception e) {
                Log.d("ReadThreadFile",e.getMessage());
            }
        }
    }

    /**
     * Read the buffering protocol data from the Bluetooth socket
     * and append it to the ECG file.
     */
    private void readBufferingProtocolData() {
        // One read takes at most 10240 bytes, so a burst of several packets arrives in a single
        // chunk.
        int readBufferSize     = 1024 * 10;        // 10Kb per paket

        Log.i("MK_WBA", "readBufferingProtocolData() with " + sampleRate  + " Hz");

        // sample data, header (18), data header (24), status (2)
        int packetLength = sampleRate / 5 * 1 * 2 + 18 + 24 + 2 + 0 + 0;

        // Fixed packet length and sample rate for version 3 devices
        if (PrefsHelper.getEcgVersion().startsWith("3")) {
            // Version 3 devices get a fixed 108-byte packet, already a multiple of 4, so the
            // padding loop leaves it unchanged.
            packetLength = 108;
            sampleRate = 125;
        }

        // Start the WatchDog
        retryTimer.start();

        // Rounds the packet length up to the next multiple of 4, taking at most 3 steps. With the
        // default 100 Hz: 100/5*2 + 18 + 24 + 2 = 84, already aligned.
        int pad = 4; // align to 4 bytes     --> 4
        int i = 0; // all padding
        while (i < pad && packetLength % pad != 0) {
            i++;
            packetLength++;
        }

        Log.i("MK_WBA", "iV10BufferingPacketLenght = " + packetLength);

        try {
            inputStream = socket.getInputStream();  // Set the inputstream
            byte[] buffer = new byte[readBufferSize];      // Create a buffer for storing inputstream chars
            int bytes; // bytes returned from read()

            // Append the received data to the ECG file
            File ecgFile = BluetoothEcgManager.getInstance().getEcgFile();
            // Opened in append mode, so bytes already in the ECG file are kept.
            outputStream = new FileOutputStream(ecgFile, true);


            int nextPollPackets = 100;
            int totalBytes = 0;

            // Keep listening to the InputStream while keepReading is set
            while (keepReading) {

                BluetoothEcgManager.getInstance().setProgressVisible(true);
                try {
                    // Read one chunk (burst if there are multiple packets) of 10kb max
                    // Sleep a bit to be sure the peer device has sent all packets.
                    Thread.sleep(128);
                    Log.d("ReadThreadFile","Sleep");

                    bytes = inputStream.read(buffer, 0, readBufferSize);
                    // Only consecutive IOExceptions count toward stopping, so a good read resets
                    // the count.
                    errorCount = 0;
                    totalBytes += bytes;

                    Log.d("ReadThreadFile","Read bytes, writing to file");
                    if (bytes>0) {
                        for (int byteIndex = 0; byteIndex < bytes; byteIndex++) {
                            if (outputStream!=null) {
                                try  {
                                    outputStream.write(buffer[byteIndex]);        // Reading out all packets, including protocol
                                } catch (Exception e) {
                                    Log.d("ReadThreadFile","1:"+e.getMessage());
                                }
                            }
                        }

                        // Restart the 5 s watchdog; if no bytes arrive for 5 s, its onFinish
                        // closes the file and uploads.
                        retryTimer.cancel();        // Cancel the watchtimer
                        retryTimer.start();         // Start it again

                        int packetsToRead = BluetoothEcgManager.getInstance().packetThreshold;
                        // Integer division happens before the conversion to double, so this counts
                        // whole packets only: 1000 bytes / 84 = 11.
                        double packetsRead = totalBytes / packetLength;
                        Log.d("ReadThreadFile", "Total bytes read: " + totalBytes + " out of " + packetsToRead*packetLength);
                        Log.d("ReadThreadFile", "Packets: " + packetsRead + " out of " + packetsToRead);
                        // Example: 11 of 50 packets gives 22 percent, shown in the notification.
                        double percent = packetsRead/packetsToRead*100.0;
                        Log.d("ReadThread","Percentage: " + percent);
                        BluetoothEcgManager.getInstance().updateNotification(AmicimiApplication.getInstance().getString(R.string.txt_ecg_reading_notification), (int)percent);
                        // nextPollPackets starts at 100 and grows by 100 per poll, so a chunk
                        // crossing several hundreds still sends only one poll.
                        if (packetsRead>=nextPollPackets) {       // Send a poll every 100 packets
                            nextPollPackets+=100;
                            BluetoothEcgManager.getInstance().sendCommandRaw("poll");       // Send data to bluetooth
                        }
                        if (totalBytes / packetLength >= BluetoothEcgManager.getInstance().packetThreshold) {
                            retryTimer.cancel();
                            if (BluetoothEcgManager.getInstance().activity!=null) {
                            }
                            // uploading is set by finishReading, so reaching the threshold again
                            // never starts a second upload.
                            if (!uploading) {
                                Log.d("ReadThreadFile", "packetsToRead reached, uploading...");

                                finishReading();
                            } else {
                                Log.d("ReadThreadFile","packetsToRead reached, already uploading!");
                                BluetoothEcgManager.getInstance().setProgressVisible(false);
                            }

                        } else {
                            if (BluetoothEcgManager.getInstance().activity != null) {
                                BluetoothEcgManager.getInstance().showProgress((int) percent, BluetoothEcgManager.getInstance().activity.getString(R.string.txt_reading_from_device));
                            }
                        }

                    }
                } catch (IOException e) {
                    Log.w("MK_WBA","readBufferingProtocolData() IOException: " + e);

                    // Maybe no data is available. So we will sleep for a while.
                    errorCount += 1;
                    // Pauses 1 s after a failed read; a second failure in a row stops reading with
                    // an error.
                    Thread.sleep(1000);
                    if (errorCount>=2)
                        stopToReadError(e.getMessage());        // Stop reading after repeated errors
                }
            }
        } catch (Exception e) {
            Log.e("MK_WBA", "readBufferingProtocolData() Exception " + e);
            // After a cancel, a failure from the closed stream is expected and is not reported as
            // an error.
            if (keepReading) {
                stopToReadError(e.getMessage());
            }
            else
                Log.d("MK_WBA", "ReadThreadFile already cancelled");
        }
    }

    /**
     * Closes the file before uploadEcg so the upload sees every byte written. Setting uploading
     * blocks a second upload, and cancel ends the read loop.
     */
    private void finishReading() {
        if (outputStream!=null)
            try  {
                outputStream.close();
                outputStream=null;
            } catch (Exception e) {
                Log.d("ReadThreadFile","finishReading:"+e.getMessage());
            }

        retryTimer.cancel();
        uploading = true;

        cancel();
        BluetoothEcgManager.getInstance().setProgressVisible(false);
        BluetoothEcgManager.getInstance().uploadEcg();
    }

    /**
     * Stop reading data after an error and pass an error status to the handler.
     */
    private void stopToReadError(String msg) {
        if (outputStream!=null)
            try  {
                outputStream.close();
                outputStream=null;
            } catch (Exception e) {
                Log.d("ReadThreadFile","stopToReadError:"+e.getMessage());
            }

        retryTimer.cancel();
        BluetoothEcgManager.getInstance().onLostConnection();
        Log.e("MK_WBA","stopToReadError() "+ msg);

        // Close the inputstream
        keepReading = false;
        Message message = Message.obtain();                      // Create the message object to send
        Bundle b = new Bundle();            // Bundle to send within the handler
        b.putInt("status", STATUS_ERROR);   // Put the status within the bundle
        message.setData(b);                    // Set the bundle within the message
        // handleMessage is called directly, so the handler code runs on this reader thread, not
        // through the message queue.
        handler.handleMessage(message);

        if (inputStream != null) {
            try {
                Log.d("MK_WBA", "_isData.close();");
                inputStream.close();
            } catch (Exception e) {
                Log.e("MK_WBA","stopToReadError: " + e);
            }
            inputStream = null;
        }
        // Even after an error, the file is closed and the partial ECG is uploaded.
        finishReading();
    }

    /* Stop reading and close the streams */
    public void cancel() {
        if (outputStream!=null)
            try  {
                outputStream.close();
                outputStream=null;
            } catch (Exception e) {
                Log.d("ReadThreadFile","cancel:"+e.getMessage());
            }

        retryTimer.cancel();
        // The read loop checks this flag only between passes, so a read already in progress still
        // finishes first.
        keepReading = false;
        Log.d("MK_WBA", "WBA ReadThreadFile cancel() -> keepReading = false");

        if (protocol == ProtocolVersion.AW_PROTOCOL_V_0_6 || protocol == ProtocolVersion.AW_PROTOCOL_V_0_8) {
        } else if (protocol == ProtocolVersion.AW_PROTOCOL_V_1_0) {
        }
        if (inputStream != null) {
            try {
                inputStream.close();
                inputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("MK_WBA","Could not close inputstream.");
            }
        }

    }




}
