/*
 * Holds one location in a static field shared app-wide, null until assigned.
 */
package be.elmemex.amicimi.storage;

import com.google.android.gms.maps.model.LatLng;

public class LocationHolder {

	public static LatLng currentLocation;
	
}
