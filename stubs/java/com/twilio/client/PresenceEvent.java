// Stand-in for Twilio Client's PresenceEvent (only a parameter type; the stand-in sends no presence events).
package com.twilio.client;

public class PresenceEvent {
}
