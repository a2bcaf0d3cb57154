// Stand-in for GCM's GoogleCloudMessaging: only the INSTANCE_ID_SCOPE constant used with InstanceID.getToken.
package com.google.android.gms.gcm;

public final class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
