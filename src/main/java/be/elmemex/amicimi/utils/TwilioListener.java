/*
 * Receives device and connection events from the Twilio Client SDK through a lazily created
 * singleton. Most callbacks only log. When the device starts listening in demo mode, it places a
 * call. On any disconnect, it clears whichever application field, pendingCall or activeCall, holds
 * that connection, then starts a new recording through AmicimiApplication.
 */
package be.elmemex.amicimi.utils;

import be.elmemex.amicimi.AmicimiApplication;

import common.log.Logger;

import com.twilio.client.Connection;
import com.twilio.client.ConnectionListener;
import com.twilio.client.Device;
import com.twilio.client.DeviceListener;
import com.twilio.client.PresenceEvent;

public class TwilioListener implements ConnectionListener, DeviceListener {

    public static TwilioListener getInstance() {
        if (instance == null) {
            instance = new TwilioListener();
        }
        return instance;
    }

    private static TwilioListener instance;

    @Override
    public void onStartListening(Device device) {
        Logger.info("Device has started listening for incoming connections");

        // In demo mode, a call to a fixed number is placed as soon as the device is listening,
        // with true as the second argument.
        if (AmicimiApplication.demoMode) {
            AmicimiApplication.getInstance().placeCall("+32000000000", true);
        }
    }

    @Override
    public void onStopListening(Device device) {
        Logger.info("Device has stopped listening for incoming connections");
    }

    @Override
    public void onStopListening(Device device, int errorCode, String errorMessage) {
        Logger.debug(String.format("Device has encountered an error and has stopped listening for incoming connections: %s", errorCode));

    }

    /**
     * Returning false tells the SDK that this listener takes no presence events, which is why
     * onPresenceChanged is empty.
     */
    @Override
    public boolean receivePresenceEvents(Device device) {
        return false;
    }

    @Override
    public void onPresenceChanged(Device device, PresenceEvent presenceEvent) {

    }

    @Override
    public void onConnecting(Connection connection) {
        Logger.info("Attempting to connect");

    }

    @Override
    public void onConnected(Connection connection) {
        Logger.info("Connected");

    }

    @Override
    public void onDisconnected(Connection connection) {
        // pendingCall is checked first, and a match clears only that field. Otherwise activeCall
        // is cleared only when it is the very same object.
        if (connection == AmicimiApplication.getInstance().pendingCall) {
            AmicimiApplication.getInstance().pendingCall = null;
        } else if (AmicimiApplication.getInstance().activeCall != null && connection != null) {
            if (AmicimiApplication.getInstance().activeCall == connection) {
                AmicimiApplication.getInstance().activeCall = null;
            }
            Logger.info("Disconnect");
        }
        // A new recording starts after every disconnect, whichever branch ran.
        AmicimiApplication.getInstance().startNewRecording();
    }

    @Override
    public void onDisconnected(Connection connection, int errorCode, String errorMessage) {
        // The error variant checks only activeCall, so a pending call that fails leaves
        // pendingCall set.
        if (AmicimiApplication.getInstance().activeCall != null && connection != null) {
            if (AmicimiApplication.getInstance().activeCall == connection) {
                AmicimiApplication.getInstance().activeCall = null;
            }
            Logger.debug(String.format("Connection error: %s", errorMessage));
        }
        AmicimiApplication.getInstance().startNewRecording();
    }

}
