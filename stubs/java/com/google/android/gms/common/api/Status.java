// Stand-in for Google Play services' Status: a status code (0 = success, <= 0 counts as success) and message.
package com.google.android.gms.common.api;

public final class Status {
    public static final Status SUCCESS = new Status(0, null);
    private final int code;
    private final String message;

    public Status(int code, String message) { this.code = code; this.message = message; }

    public boolean isSuccess() { return code <= 0; }
    public int getStatusCode() { return code; }
    public String getStatusMessage() { return message; }
}
