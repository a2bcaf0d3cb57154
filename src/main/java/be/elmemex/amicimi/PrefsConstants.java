/*
 * Groups three string key constants, named for geofences, geofence settings and the alarm, in one
 * nested class.
 */
package be.elmemex.amicimi;

public interface PrefsConstants {

	
	public static class PrefsKeys {

		public static String GEOFENCES = "SHARED_PREFS_GEOFENCES";
		public static String GEOFENCES_SETTINGS = "SHARED_PREFS_GEOFENCES_SETTINGS";
		public static String ALARM = "SHARED_PREFS_ALARM";
		
	}

}
