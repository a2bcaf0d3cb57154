// Stand-in for Google Play services' Api token (LocationServices.API, Auth.GOOGLE_SIGN_IN_API): a key added to a
// GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
}
