/*
 * Defines the schema of the app's SQLite file, userdata.db, and builds or migrates it when
 * SQLiteOpenHelper opens it. The public constants are the table and column names that
 * AlarmDatabase uses in its queries and ContentValues, so each name is written only here. A fresh
 * install runs onCreate and gets all three tables at version 3. A file at version 1 or 2 runs
 * onUpgrade instead, which adds the userdata columns it lacks and creates the smartalarm table,
 * ending with the same layout.
 */
package be.elmemex.amicimi.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import util.log.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Each table's key column is named _id; AlarmDatabase binds or concatenates row ids against
	 * that name in its where clauses.
	 */
	public static final String USERDATA_TABLE_NAME = "userdata";
	public static final String USERDATA_COLUMN_ID = "_id";
	public static final String USERDATA_COLUMN_AUTHTOKEN = "auth_token";
	public static final String USERDATA_COLUMN_USERID = "user_id";
	public static final String USERDATA_COLUMN_USERNAME = "username";
	public static final String USERDATA_COLUMN_FIRSTNAME = "first_name";
	public static final String USERDATA_COLUMN_NAME = "name";
	public static final String USERDATA_COLUMN_STREET = "street";
	public static final String USERDATA_COLUMN_NUMBER = "number";
	public static final String USERDATA_COLUMN_POSTALCODE = "postal_code";
	public static final String USERDATA_COLUMN_CITY = "city";
	public static final String USERDATA_COLUMN_COUNTRY = "country";
	public static final String USERDATA_COLUMN_PHONE = "phone";
	public static final String USERDATA_COLUMN_EMAIL_ADDRESS = "email_address";
	/**
	 * Same column name, state, as APPALERT_COLUMN_STATE, but it belongs to a different table.
	 */
	public static final String USERDATA_COLUMN_STATE = "state";
	public static final String USERDATA_COLUMN_MEDICALINFO = "medical_info";
	public static final String USERDATA_COLUMN_BLOODTYPE = "blood_type";
	public static final String USERDATA_COLUMN_PICTURE = "picture";
	public static final String USERDATA_COLUMN_PIN = "pin";
	public static final String USERDATA_COLUMN_UUID = "uuid";
	public static final String USERDATA_COLUMN_MAJOR = "major";
	public static final String USERDATA_COLUMN_MINOR = "minor";
	public static final String USERDATA_COLUMN_IDENTIFIER = "identifier";
	public static final String USERDATA_COLUMN_TEST = "test";
	public static final String USERDATA_COLUMN_SECURITAS = "securitas";
	public static final String USERDATA_COLUMN_BATTERY = "battery";
	public static final String USERDATA_COLUMN_CONTACTS = "contacts";
	public static final String USERDATA_COLUMN_LISTEN = "listen";
	/**
	 * mac and country_iso are the columns that onUpgrade adds to older userdata tables.
	 */
	public static final String USERDATA_COLUMN_MAC = "mac";
	public static final String USERDATA_COLUMN_COUNTRYISO = "country_iso";

	public static final String APPALERT_TABLE_NAME = "appalertlist";
	public static final String APPALERT_COLUMN_ID = "_id";
	public static final String APPALERT_COLUMN_ALERTTYPE = "alert_type";
	public static final String APPALERT_COLUMN_JSON = "json";
	public static final String APPALERT_COLUMN_SOUND = "sound";
	public static final String APPALERT_COLUMN_ATTEMPTS = "attempts";
	public static final String APPALERT_COLUMN_URL = "url";
	/**
	 * getPendingAlerts spells this name inside its literal selection, so renaming it here also
	 * requires changing that string.
	 */
	public static final String APPALERT_COLUMN_STATE = "state";
	
	public static final String SMARTALARM_TABLE_NAME = "smartalarm";
	public static final String SMARTALARM_COLUMN_ID = "_id";
	public static final String SMARTALARM_COLUMN_INTERNALID = "internal_id";
	public static final String SMARTALARM_COLUMN_ALARMID = "alarm_id";
	public static final String SMARTALARM_COLUMN_STARTTIMESTAMP = "start_timestamp";
	public static final String SMARTALARM_COLUMN_DURATION = "duration";
	public static final String SMARTALARM_COLUMN_LATITUDE = "latitude";
	public static final String SMARTALARM_COLUMN_LONGITUDE = "longitude";
	public static final String SMARTALARM_COLUMN_LOCATIONSTRING = "location_string";
	public static final String SMARTALARM_COLUMN_LOCATIONCONDITION = "location_condition";
	public static final String SMARTALARM_COLUMN_LOCATIONREACHED = "location_reached";
	public static final String SMARTALARM_COLUMN_SECURITASENABLED = "securitas_enabled";
	public static final String SMARTALARM_COLUMN_ALARMTYPE = "alarm_type";
	public static final String SMARTALARM_COLUMN_PERSONALNOTE = "personal_note";
	public static final String SMARTALARM_COLUMN_CONTACTS = "contacts";
	public static final String SMARTALARM_COLUMN_RADIUS = "radius";
	public static final String SMARTALARM_COLUMN_TRANSPORTTYPE = "transport_type";

	/**
	 * Changing this name would open a new, empty database file instead of renaming the existing
	 * one.
	 */
	private static final String DATABASE_NAME = "userdata.db";
	/**
	 * SQLiteOpenHelper compares this number with the version stored in the file and calls
	 * onUpgrade when the file is older, for example stored 2 against 3.
	 */
	private static final int DATABASE_VERSION = 3;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when the file does not exist yet. Every column except _id is not null, so each
	 * insert must supply all of them, which is why AlarmDatabase inserts complete default rows.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// create userdata table
		db.execSQL("create table "
				+ USERDATA_TABLE_NAME
				+ "("
				+ USERDATA_COLUMN_ID
				+ " integer primary key autoincrement, "
				+ USERDATA_COLUMN_AUTHTOKEN
				+ " text not null, "
				+ USERDATA_COLUMN_USERID
				+ " integer not null, "
				+ USERDATA_COLUMN_USERNAME
				+ " text not null, "
				+ USERDATA_COLUMN_FIRSTNAME
				+ " text not null, "
				+ USERDATA_COLUMN_NAME
				+ " text not null, "
				+ USERDATA_COLUMN_STREET
				+ " text not null, "
				+ USERDATA_COLUMN_NUMBER
				+ " text not null, "
				+ USERDATA_COLUMN_POSTALCODE
				+ " text not null, "
				+ USERDATA_COLUMN_CITY
				+ " text not null, "
				+ USERDATA_COLUMN_COUNTRY
				+ " text not null, "
				+ USERDATA_COLUMN_PHONE
				+ " text not null, "
				+ USERDATA_COLUMN_EMAIL_ADDRESS
				+ " text not null, "
				+ USERDATA_COLUMN_STATE
				+ " text not null, "
				+ USERDATA_COLUMN_MEDICALINFO
				+ " text not null, "
				+ USERDATA_COLUMN_BLOODTYPE
				+ " text not null, "
				+ USERDATA_COLUMN_PICTURE
				+ " text not null, "
				+ USERDATA_COLUMN_PIN
				+ " text not null, "
				+ USERDATA_COLUMN_UUID
				+ " text not null, "
				+ USERDATA_COLUMN_MAJOR
				+ " integer not null, "
				+ USERDATA_COLUMN_MINOR
				+ " integer not null, "
				+ USERDATA_COLUMN_IDENTIFIER
				+ " text not null, "
				+ USERDATA_COLUMN_TEST
				+ " text not null, "
				+ USERDATA_COLUMN_SECURITAS
				+ " text not null, " 
				+ USERDATA_COLUMN_BATTERY
				+ " text not null, " 
				+ USERDATA_COLUMN_CONTACTS
				+ " text not null, " 
				+ USERDATA_COLUMN_LISTEN
				+ " text not null, " 
				+ USERDATA_COLUMN_MAC
				+ " text not null, " 
				+ USERDATA_COLUMN_COUNTRYISO
				+ " text not null );");

		// create appalert table
		db.execSQL("create table " + APPALERT_TABLE_NAME + "("
				+ APPALERT_COLUMN_ID + " integer primary key autoincrement, "
				+ APPALERT_COLUMN_ALERTTYPE + " text not null, "
				+ APPALERT_COLUMN_JSON + " text not null, " + APPALERT_COLUMN_SOUND + " text not null, "
				+ APPALERT_COLUMN_ATTEMPTS + " integer not null, " + APPALERT_COLUMN_URL + " text not null, "
				+ APPALERT_COLUMN_STATE + " text not null );");
		
		// Must stay identical to the smartalarm statement in onUpgrade, or upgraded installs would
		// get a different table than fresh ones.
		db.execSQL("create table " + SMARTALARM_TABLE_NAME + "("
				+ SMARTALARM_COLUMN_ID + " integer primary key autoincrement, "
				+ SMARTALARM_COLUMN_INTERNALID + " integer not null, "
				+ SMARTALARM_COLUMN_ALARMID + " integer not null, " 
				+ SMARTALARM_COLUMN_STARTTIMESTAMP + " integer not null, "
				+ SMARTALARM_COLUMN_DURATION + " integer not null, " 
				+ SMARTALARM_COLUMN_LATITUDE + " text not null, "
				+ SMARTALARM_COLUMN_LONGITUDE + " text not null, " 
				+ SMARTALARM_COLUMN_LOCATIONSTRING + " text not null, "
				+ SMARTALARM_COLUMN_LOCATIONCONDITION + " text not null, " 
				+ SMARTALARM_COLUMN_LOCATIONREACHED + " integer not null, "
				+ SMARTALARM_COLUMN_SECURITASENABLED + " integer not null, " 
				+ SMARTALARM_COLUMN_ALARMTYPE + " text not null, "
				+ SMARTALARM_COLUMN_PERSONALNOTE + " text not null, " 
				+ SMARTALARM_COLUMN_CONTACTS + " text not null, "
				+ SMARTALARM_COLUMN_RADIUS + " integer not null, " 
				+ SMARTALARM_COLUMN_TRANSPORTTYPE + " integer not null );" );				
	}

	/**
	 * Handles moves from version 1 or 2 to 3; the column branches each check the exact pair of
	 * versions. For example, a version 1 file passes the first branch and then the third, so it
	 * gains two columns and one table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.logTagged(DatabaseHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ".");
		// SQLite refuses to add a not null column without a non-null default, so both columns get
		// default '' and existing rows take that value.
		if (oldVersion == 1 && newVersion == 3) {
			db.execSQL("ALTER TABLE "+ USERDATA_TABLE_NAME + " ADD "+ USERDATA_COLUMN_MAC + " text not null default ''");
			db.execSQL("ALTER TABLE "+ USERDATA_TABLE_NAME + " ADD "+ USERDATA_COLUMN_COUNTRYISO + " text not null default ''");
		}
		// A version 2 table already has mac, so only country_iso is added here.
		if (oldVersion == 2 && newVersion == 3) {
			db.execSQL("ALTER TABLE "+ USERDATA_TABLE_NAME + " ADD "+ USERDATA_COLUMN_COUNTRYISO + " text not null default ''");
		}
		// Both older versions get the smartalarm table here with the same definition as onCreate,
		// and getSmartAlarm then inserts its default row on first use.
		if (oldVersion == 1 || oldVersion == 2) {

			// create smartalarm table
			db.execSQL("create table " + SMARTALARM_TABLE_NAME + "("
					+ SMARTALARM_COLUMN_ID + " integer primary key autoincrement, "
					+ SMARTALARM_COLUMN_INTERNALID + " integer not null, "
					+ SMARTALARM_COLUMN_ALARMID + " integer not null, " 
					+ SMARTALARM_COLUMN_STARTTIMESTAMP + " integer not null, "
					+ SMARTALARM_COLUMN_DURATION + " integer not null, " 
					+ SMARTALARM_COLUMN_LATITUDE + " text not null, "
					+ SMARTALARM_COLUMN_LONGITUDE + " text not null, " 
					+ SMARTALARM_COLUMN_LOCATIONSTRING + " text not null, "
					+ SMARTALARM_COLUMN_LOCATIONCONDITION + " text not null, " 
					+ SMARTALARM_COLUMN_LOCATIONREACHED + " integer not null, "
					+ SMARTALARM_COLUMN_SECURITASENABLED + " integer not null, " 
					+ SMARTALARM_COLUMN_ALARMTYPE + " text not null, "
					+ SMARTALARM_COLUMN_PERSONALNOTE + " text not null, " 
					+ SMARTALARM_COLUMN_CONTACTS + " text not null, "
					+ SMARTALARM_COLUMN_RADIUS + " integer not null, " 
					+ SMARTALARM_COLUMN_TRANSPORTTYPE + " integer not null );" );
		}
	}
}
