/*
 * Gives the app one shared access point to its SQLite file, which holds a single user profile row,
 * a single smart alarm row and a list of alert records. initialize must run once with a Context
 * before getInstance, which throws until then; it creates the shared DatabaseHelper that every
 * method here goes through. Each read or write first calls openWritableDatabase, then maps between
 * rows and the UserData, SmartAlarm and AlertRecord holders by column position, so each column
 * array and its matching cursorTo method must list columns in the same order. The profile and
 * alarm getters insert a row of defaults when their table is empty, so they never return null.
 */
package be.elmemex.amicimi.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import util.log.Logger;

import java.util.ArrayList;

public class AlarmDatabase {

	/**
	 * Set once by initialize and never cleared; getInstance throws while it is still null.
	 */
	private static AlarmDatabase instance;
	/**
	 * Static, so the helper built with the first Context serves the one instance; later initialize
	 * calls do not replace it.
	 */
	private static DatabaseHelper helper;
	/**
	 * Last handle obtained from the helper; openWritableDatabase overwrites it on every call,
	 * while ensureOpen fills it only when it is still null.
	 */
	private SQLiteDatabase database;
	/**
	 * Projection for the userdata table; cursorToUserData reads by index, so position 0 must stay
	 * _id, 13 state and 28 country_iso, and a new column needs a matching index there.
	 */
	private String[] userDataColumns = {
			DatabaseHelper.USERDATA_COLUMN_ID,
			DatabaseHelper.USERDATA_COLUMN_AUTHTOKEN,
			DatabaseHelper.USERDATA_COLUMN_USERID,
			DatabaseHelper.USERDATA_COLUMN_USERNAME,
			DatabaseHelper.USERDATA_COLUMN_FIRSTNAME,
			DatabaseHelper.USERDATA_COLUMN_NAME,
			DatabaseHelper.USERDATA_COLUMN_STREET,
			DatabaseHelper.USERDATA_COLUMN_NUMBER,
			DatabaseHelper.USERDATA_COLUMN_POSTALCODE,
			DatabaseHelper.USERDATA_COLUMN_CITY,
			DatabaseHelper.USERDATA_COLUMN_COUNTRY,
			DatabaseHelper.USERDATA_COLUMN_PHONE,
			DatabaseHelper.USERDATA_COLUMN_EMAIL_ADDRESS,
			DatabaseHelper.USERDATA_COLUMN_STATE,
			DatabaseHelper.USERDATA_COLUMN_MEDICALINFO,
			DatabaseHelper.USERDATA_COLUMN_BLOODTYPE,
			DatabaseHelper.USERDATA_COLUMN_PICTURE,
			DatabaseHelper.USERDATA_COLUMN_PIN,
			DatabaseHelper.USERDATA_COLUMN_UUID,
			DatabaseHelper.USERDATA_COLUMN_MAJOR,
			DatabaseHelper.USERDATA_COLUMN_MINOR,
			DatabaseHelper.USERDATA_COLUMN_IDENTIFIER,
			DatabaseHelper.USERDATA_COLUMN_TEST,
			DatabaseHelper.USERDATA_COLUMN_SECURITAS,
			DatabaseHelper.USERDATA_COLUMN_BATTERY,
			DatabaseHelper.USERDATA_COLUMN_CONTACTS,
			DatabaseHelper.USERDATA_COLUMN_LISTEN,
			DatabaseHelper.USERDATA_COLUMN_MAC,
			DatabaseHelper.USERDATA_COLUMN_COUNTRYISO
	};
	
	/**
	 * Projection for the alert table; cursorToAlertRecord reads indices 0 to 6 in exactly this
	 * order.
	 */
	private String[] appAlertColumns = { DatabaseHelper.APPALERT_COLUMN_ID,
			DatabaseHelper.APPALERT_COLUMN_ALERTTYPE,
			DatabaseHelper.APPALERT_COLUMN_JSON, 
			DatabaseHelper.APPALERT_COLUMN_SOUND,
			DatabaseHelper.APPALERT_COLUMN_ATTEMPTS,
			DatabaseHelper.APPALERT_COLUMN_URL,
			DatabaseHelper.APPALERT_COLUMN_STATE };
	
	/**
	 * Projection for the smartalarm table; cursorToSmartAlarm reads indices 0 to 15 in this order,
	 * with 15 the transport type.
	 */
	private String[] smartAlarmColumns = {
			DatabaseHelper.SMARTALARM_COLUMN_ID,
			DatabaseHelper.SMARTALARM_COLUMN_INTERNALID,
			DatabaseHelper.SMARTALARM_COLUMN_ALARMID,
			DatabaseHelper.SMARTALARM_COLUMN_STARTTIMESTAMP,
			DatabaseHelper.SMARTALARM_COLUMN_DURATION,
			DatabaseHelper.SMARTALARM_COLUMN_LATITUDE,
			DatabaseHelper.SMARTALARM_COLUMN_LONGITUDE,
			DatabaseHelper.SMARTALARM_COLUMN_LOCATIONSTRING,
			DatabaseHelper.SMARTALARM_COLUMN_LOCATIONCONDITION,
			DatabaseHelper.SMARTALARM_COLUMN_LOCATIONREACHED,
			DatabaseHelper.SMARTALARM_COLUMN_SECURITASENABLED,
			DatabaseHelper.SMARTALARM_COLUMN_ALARMTYPE,
			DatabaseHelper.SMARTALARM_COLUMN_PERSONALNOTE,
			DatabaseHelper.SMARTALARM_COLUMN_CONTACTS,
			DatabaseHelper.SMARTALARM_COLUMN_RADIUS,
			DatabaseHelper.SMARTALARM_COLUMN_TRANSPORTTYPE };

	/**
	 * Builds the instance and helper on the first call only, and the Context of any later call is
	 * ignored. It is synchronized like getInstance, so two threads cannot both see null and build
	 * two helpers.
	 */
	public static synchronized void initialize(Context context) {
		if (instance == null) {
			instance = new AlarmDatabase();
			helper = new DatabaseHelper(context);
		}
	}

	/**
	 * Get the singleton instance of this class.
	 * @return singleton instance
	 */
	public static synchronized AlarmDatabase getInstance() {
		// Reached when initialize has not run yet in this process.
		if (instance == null) {
			throw new IllegalStateException(AlarmDatabase.class.getSimpleName()
					+ " is not initialized, call initializeInstance(..) method first.");
		}
		return instance;
	}
	
	/**
	 * Opens the handle lazily and keeps it; unlike openWritableDatabase, it does not ask the
	 * helper again once database is set.
	 */
	public void ensureOpen(){
		if (database == null){
			database = helper.getWritableDatabase();
		}
	}

	/**
	 * Asks the helper for a writable handle on every call; SQLiteOpenHelper keeps its open
	 * database, so repeated calls normally return the same object, and the first call may run
	 * onCreate or onUpgrade.
	 */
	public synchronized SQLiteDatabase openWritableDatabase() {
		database = helper.getWritableDatabase();
		return database;
	}
	
	/**
	 * Adds one alert row and returns its row id, or -1 when SQLiteDatabase.insert fails; because
	 * every alert column is declared not null, a null argument makes the insert return -1 rather
	 * than throw.
	 */
	public long insertAlert (String alertType, String json, String sound, int attempts, String url, String state) {
		SQLiteDatabase db = openWritableDatabase(); 				
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.APPALERT_COLUMN_ALERTTYPE, alertType);
		values.put(DatabaseHelper.APPALERT_COLUMN_JSON, json);
		values.put(DatabaseHelper.APPALERT_COLUMN_SOUND, sound);
		values.put(DatabaseHelper.APPALERT_COLUMN_ATTEMPTS, attempts);
		values.put(DatabaseHelper.APPALERT_COLUMN_URL, url);
		values.put(DatabaseHelper.APPALERT_COLUMN_STATE, state);
		return db.insert(DatabaseHelper.APPALERT_TABLE_NAME, null, values);
	}
	
	public ArrayList<AlertRecord> getPendingAlerts(){
		SQLiteDatabase db = openWritableDatabase();
		ArrayList<AlertRecord> result = new ArrayList<AlertRecord>();
		// Selects alerts whose state is the literal 'W', so the column name inside this string
		// must match APPALERT_COLUMN_STATE. The "5" sits in the orderBy slot, which SQLite reads
		// as the fifth selected column, attempts, so rows come back with the fewest attempts
		// first.
		Cursor cursor = db.query(DatabaseHelper.APPALERT_TABLE_NAME, appAlertColumns, "state = 'W'", null, null, null, "5");
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop body
		// never runs and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			AlertRecord record = cursorToAlertRecord(cursor);
			result.add(record);
			cursor.moveToNext();

		}
		// Closed once every row has been copied into a record, since the returned list does not
		// use the cursor.
		cursor.close();		
		return result;		
	}
	
	/**
	 * Returns true whenever update finishes without throwing, even if no row had that id; any
	 * exception is caught and yields false. updateId is the row _id as text, bound to the ?
	 * placeholder.
	 */
	public boolean updateAlertState(String updateId, String newState){
		boolean updated = false;
		SQLiteDatabase db = openWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.APPALERT_COLUMN_STATE, newState);
		Logger.log("update_id:" + updateId + " with state: " +newState);
		try{
			db.update(DatabaseHelper.APPALERT_TABLE_NAME, values, "_id = ?", new String[] { updateId }); 
			updated = true;
		}catch (Exception e)
		{
			
		}		
		
		return updated;
	}
	
	/**
	 * Uses the same id binding as updateAlertState, but exceptions propagate and nothing reports
	 * whether a row matched.
	 */
	public void updateAlertAttempts(String updateId, int newAttempts){
		SQLiteDatabase db = openWritableDatabase();		
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.APPALERT_COLUMN_ATTEMPTS, newAttempts);
		Logger.log("update_id:" + updateId + " with attempts: " +newAttempts);
		db.update(DatabaseHelper.APPALERT_TABLE_NAME, values, "_id = ?", new String[] { updateId });
	}
	
	/**
	 * Returns the first userdata row; if the table is empty it inserts a default row and builds an
	 * equal object by hand, so the column defaults and the setter defaults below must stay in
	 * step.
	 */
	public UserData getUserData(){
		SQLiteDatabase db = openWritableDatabase();
		UserData result;
		Cursor cursor = db.query(DatabaseHelper.USERDATA_TABLE_NAME, userDataColumns, null, null, null, null, null);
		long id;
		// A count above zero means only the first row is read; any further rows are ignored.
		if (cursor.getCount() > 0){
			cursor.moveToFirst();
			result = cursorToUserData(cursor);
			cursor.close();
		}else{
			// Closed before the insert, since the empty cursor has no further use.
			cursor.close();
			// Every column gets a value because the table declares all of them not null; leaving
			// one out would make insert return -1.
			ContentValues values = new ContentValues();
			values.put(DatabaseHelper.USERDATA_COLUMN_AUTHTOKEN, "");
			values.put(DatabaseHelper.USERDATA_COLUMN_USERID, 0);
			values.put(DatabaseHelper.USERDATA_COLUMN_USERNAME, "");
			values.put(DatabaseHelper.USERDATA_COLUMN_FIRSTNAME, "");
			values.put(DatabaseHelper.USERDATA_COLUMN_NAME, "");
			values.put(DatabaseHelper.USERDATA_COLUMN_STREET, "");
			values.put(DatabaseHelper.USERDATA_COLUMN_NUMBER, "");
			values.put(DatabaseHelper.USERDATA_COLUMN_POSTALCODE, "");
			values.put(DatabaseHelper.USERDATA_COLUMN_CITY , "");
			values.put(DatabaseHelper.USERDATA_COLUMN_COUNTRY, "");
			values.put(DatabaseHelper.USERDATA_COLUMN_PHONE, "");
			values.put(DatabaseHelper.USERDATA_COLUMN_EMAIL_ADDRESS, "");
			// A new profile starts in state intro, while the test, securitas and listen flags
			// start as off.
			values.put(DatabaseHelper.USERDATA_COLUMN_STATE, "intro");
			values.put(DatabaseHelper.USERDATA_COLUMN_MEDICALINFO, "");
			values.put(DatabaseHelper.USERDATA_COLUMN_BLOODTYPE, "");
			values.put(DatabaseHelper.USERDATA_COLUMN_PICTURE, "");
			values.put(DatabaseHelper.USERDATA_COLUMN_PIN, "");
			values.put(DatabaseHelper.USERDATA_COLUMN_UUID, "");
			values.put(DatabaseHelper.USERDATA_COLUMN_MAJOR, 0);
			values.put(DatabaseHelper.USERDATA_COLUMN_MINOR, 0);
			values.put(DatabaseHelper.USERDATA_COLUMN_IDENTIFIER, "");
			values.put(DatabaseHelper.USERDATA_COLUMN_TEST, "off");
			values.put(DatabaseHelper.USERDATA_COLUMN_SECURITAS, "off");
			values.put(DatabaseHelper.USERDATA_COLUMN_BATTERY, "");
			values.put(DatabaseHelper.USERDATA_COLUMN_CONTACTS, "");
			values.put(DatabaseHelper.USERDATA_COLUMN_LISTEN, "off");
			values.put(DatabaseHelper.USERDATA_COLUMN_MAC, "");
			values.put(DatabaseHelper.USERDATA_COLUMN_COUNTRYISO, "");
			// Row id of the new profile, or -1 if the insert failed; in that case the returned
			// object carries -1 as its id and later updates with it match no row.
			id = db.insert(DatabaseHelper.USERDATA_TABLE_NAME, null, values);	
			// Mirrors the values just inserted, so the caller gets the same defaults without
			// reading the row back.
			result = new UserData();
			result.setId(id);
			result.setAuthToken("");
			result.setUserId(0);
			result.setUsername("");
			result.setFirstName("");
			result.setName("");
			result.setStreet("");
			result.setNumber("");
			result.setPostalCode("");
			result.setCity("");
			result.setCountry("");
			result.setPhone("");
			result.setEmailAddress("");
			result.setState("intro");
			result.setMedicalInfo("");
			result.setBloodType("");
			result.setPicture("");
			result.setPin("");
			result.setUuid("");
			result.setMajor(0);
			result.setMinor(0);
			result.setIdentifier("");
			result.setTest("off");
			result.setSecuritas("off");
			result.setBattery("");
			result.setContacts("");
			result.setListen("off");
			result.setMac("");
			result.setCountryIso("");
		}		
		return result;
	}
	
	/**
	 * Writes every field except id to the row whose _id equals userData.getId(); the id is a long,
	 * so putting it straight into the where clause needs no argument binding. A null from any
	 * getter breaks the not null constraint, and update then throws.
	 */
	public void updateUserData(UserData userData){
		SQLiteDatabase db = openWritableDatabase();		
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.USERDATA_COLUMN_AUTHTOKEN, userData.getAuthToken());
		values.put(DatabaseHelper.USERDATA_COLUMN_USERID, userData.getUserId());
		values.put(DatabaseHelper.USERDATA_COLUMN_USERNAME, userData.getUsername());
		values.put(DatabaseHelper.USERDATA_COLUMN_FIRSTNAME, userData.getFirstName());
		values.put(DatabaseHelper.USERDATA_COLUMN_NAME, userData.getName());
		values.put(DatabaseHelper.USERDATA_COLUMN_STREET, userData.getStreet());
		values.put(DatabaseHelper.USERDATA_COLUMN_NUMBER, userData.getNumber());
		values.put(DatabaseHelper.USERDATA_COLUMN_POSTALCODE, userData.getPostalCode());
		values.put(DatabaseHelper.USERDATA_COLUMN_CITY , userData.getCity());
		values.put(DatabaseHelper.USERDATA_COLUMN_COUNTRY, userData.getCountry());
		values.put(DatabaseHelper.USERDATA_COLUMN_PHONE, userData.getPhone());
		values.put(DatabaseHelper.USERDATA_COLUMN_EMAIL_ADDRESS, userData.getEmailAddress());
		values.put(DatabaseHelper.USERDATA_COLUMN_STATE, userData.getState());
		values.put(DatabaseHelper.USERDATA_COLUMN_MEDICALINFO, userData.getMedicalInfo());
		values.put(DatabaseHelper.USERDATA_COLUMN_BLOODTYPE, userData.getBloodType());
		values.put(DatabaseHelper.USERDATA_COLUMN_PICTURE, userData.getPicture());
		values.put(DatabaseHelper.USERDATA_COLUMN_PIN, userData.getPin());
		values.put(DatabaseHelper.USERDATA_COLUMN_UUID, userData.getUuid());
		values.put(DatabaseHelper.USERDATA_COLUMN_MAJOR, userData.getMajor());
		values.put(DatabaseHelper.USERDATA_COLUMN_MINOR,  userData.getMinor());
		values.put(DatabaseHelper.USERDATA_COLUMN_IDENTIFIER,  userData.getIdentifier());
		values.put(DatabaseHelper.USERDATA_COLUMN_TEST, userData.getTest());
		values.put(DatabaseHelper.USERDATA_COLUMN_SECURITAS, userData.getSecuritas());
		values.put(DatabaseHelper.USERDATA_COLUMN_BATTERY, userData.getBattery());
		values.put(DatabaseHelper.USERDATA_COLUMN_CONTACTS, userData.getContacts());
		values.put(DatabaseHelper.USERDATA_COLUMN_LISTEN, userData.getListen());
		values.put(DatabaseHelper.USERDATA_COLUMN_MAC, userData.getMac());
		values.put(DatabaseHelper.USERDATA_COLUMN_COUNTRYISO, userData.getCountryIso());
		db.update(DatabaseHelper.USERDATA_TABLE_NAME, values, "_id = " + userData.getId(), null);		
	}
	
	/**
	 * Follows the same pattern as getUserData for the smartalarm table: it returns the first row
	 * if there is one, otherwise it inserts a default row and mirrors it in a new object.
	 */
	public SmartAlarm getSmartAlarm(){
		SQLiteDatabase db = openWritableDatabase();
		SmartAlarm result;
		Cursor cursor = db.query(DatabaseHelper.SMARTALARM_TABLE_NAME, smartAlarmColumns, null, null, null, null, null);
		long id;
		if (cursor.getCount() > 0){
			cursor.moveToFirst();
			result = cursorToSmartAlarm(cursor);
			cursor.close();
		}else{
			cursor.close();
			ContentValues values = new ContentValues();
			// All columns are filled because each one is not null; numbers default to 0 and texts
			// to empty.
			values.put(DatabaseHelper.SMARTALARM_COLUMN_INTERNALID, 0);
			values.put(DatabaseHelper.SMARTALARM_COLUMN_ALARMID, 0);
			values.put(DatabaseHelper.SMARTALARM_COLUMN_STARTTIMESTAMP, 0);
			values.put(DatabaseHelper.SMARTALARM_COLUMN_DURATION, 0);
			values.put(DatabaseHelper.SMARTALARM_COLUMN_LATITUDE, "");
			values.put(DatabaseHelper.SMARTALARM_COLUMN_LONGITUDE, "");
			values.put(DatabaseHelper.SMARTALARM_COLUMN_LOCATIONSTRING, "");
			values.put(DatabaseHelper.SMARTALARM_COLUMN_LOCATIONCONDITION , "");
			values.put(DatabaseHelper.SMARTALARM_COLUMN_LOCATIONREACHED, 0);
			values.put(DatabaseHelper.SMARTALARM_COLUMN_SECURITASENABLED, 0);
			values.put(DatabaseHelper.SMARTALARM_COLUMN_ALARMTYPE, "");
			values.put(DatabaseHelper.SMARTALARM_COLUMN_PERSONALNOTE, "");
			values.put(DatabaseHelper.SMARTALARM_COLUMN_CONTACTS, "");
			values.put(DatabaseHelper.SMARTALARM_COLUMN_RADIUS, 0);
			// Transport type defaults to 99 rather than 0, and resetSmartAlarm writes the same 99.
			values.put(DatabaseHelper.SMARTALARM_COLUMN_TRANSPORTTYPE, 99);
			id = db.insert(DatabaseHelper.SMARTALARM_TABLE_NAME, null, values);	
			result = new SmartAlarm();
			result.setId(id);
			result.setInternalId(0);			
			result.setAlarmId(0);
			result.setStartTimestamp(0);
			result.setDuration(0);
			result.setLatitude("");
			result.setLongitude("");
			result.setLocationString("");
			result.setLocationCondition("");
			result.setLocationReached(0);
			result.setSecuritasEnabled(0);
			result.setAlarmType("");
			result.setPersonalNote("");
			result.setContacts("");
			result.setRadius(0);
			result.setTransportType(99);
		}		
		return result;
	}
	
	/**
	 * Overwrites every column except _id in the row named by smartAlarm.getId(); String fields
	 * that were never set are null and make this not null update throw.
	 */
	public void updateSmartAlarm(SmartAlarm smartAlarm){		
		SQLiteDatabase db = openWritableDatabase();		
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.SMARTALARM_COLUMN_INTERNALID, smartAlarm.getInternalId());
		values.put(DatabaseHelper.SMARTALARM_COLUMN_ALARMID, smartAlarm.getAlarmId());
		values.put(DatabaseHelper.SMARTALARM_COLUMN_STARTTIMESTAMP,	smartAlarm.getStartTimestamp());
		values.put(DatabaseHelper.SMARTALARM_COLUMN_DURATION,smartAlarm.getDuration());
		values.put(DatabaseHelper.SMARTALARM_COLUMN_LATITUDE, smartAlarm.getLatitude());
		values.put(DatabaseHelper.SMARTALARM_COLUMN_LONGITUDE, smartAlarm.getLongitude());
		values.put(DatabaseHelper.SMARTALARM_COLUMN_LOCATIONSTRING, smartAlarm.getLocationString());
		values.put(DatabaseHelper.SMARTALARM_COLUMN_LOCATIONCONDITION, smartAlarm.getLocationCondition());
		values.put(DatabaseHelper.SMARTALARM_COLUMN_LOCATIONREACHED, smartAlarm.getLocationReached());
		values.put(DatabaseHelper.SMARTALARM_COLUMN_SECURITASENABLED,smartAlarm.getSecuritasEnabled());
		values.put(DatabaseHelper.SMARTALARM_COLUMN_ALARMTYPE, smartAlarm.getAlarmType());
		values.put(DatabaseHelper.SMARTALARM_COLUMN_PERSONALNOTE, smartAlarm.getPersonalNote());
		values.put(DatabaseHelper.SMARTALARM_COLUMN_CONTACTS, smartAlarm.getContacts());
		values.put(DatabaseHelper.SMARTALARM_COLUMN_RADIUS, smartAlarm.getRadius());
		values.put(DatabaseHelper.SMARTALARM_COLUMN_TRANSPORTTYPE, smartAlarm.getTransportType());
		db.update(DatabaseHelper.SMARTALARM_TABLE_NAME, values, "_id = " + smartAlarm.getId(), null);		
	}
	
	/**
	 * Restores the stored row to the getSmartAlarm defaults, but keeps internal_id and alarm_id.
	 * The passed object keeps its old values, so the reset values are only seen after reading the
	 * row again with getSmartAlarm.
	 */
	public void resetSmartAlarm(SmartAlarm smartAlarm)
	{
		SQLiteDatabase db = openWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.SMARTALARM_COLUMN_STARTTIMESTAMP, 0);
		values.put(DatabaseHelper.SMARTALARM_COLUMN_DURATION,0);
		values.put(DatabaseHelper.SMARTALARM_COLUMN_LATITUDE, "");
		values.put(DatabaseHelper.SMARTALARM_COLUMN_LONGITUDE, "");
		values.put(DatabaseHelper.SMARTALARM_COLUMN_LOCATIONSTRING, "");
		values.put(DatabaseHelper.SMARTALARM_COLUMN_LOCATIONCONDITION, "");
		values.put(DatabaseHelper.SMARTALARM_COLUMN_LOCATIONREACHED, 0);
		values.put(DatabaseHelper.SMARTALARM_COLUMN_SECURITASENABLED,0);
		values.put(DatabaseHelper.SMARTALARM_COLUMN_ALARMTYPE, "");
		values.put(DatabaseHelper.SMARTALARM_COLUMN_PERSONALNOTE, "");
		values.put(DatabaseHelper.SMARTALARM_COLUMN_CONTACTS, "");
		values.put(DatabaseHelper.SMARTALARM_COLUMN_RADIUS, 0);
		values.put(DatabaseHelper.SMARTALARM_COLUMN_TRANSPORTTYPE, 99);
		db.update(DatabaseHelper.SMARTALARM_TABLE_NAME, values, "_id = " + smartAlarm.getId(), null);
	}
	
	/**
	 * Reads by position and relies on the order of userDataColumns: for example, index 2 is
	 * user_id, and indices 19 and 20 are major and minor, all read with getInt.
	 */
	private UserData cursorToUserData(Cursor cursor) {
		UserData data = new UserData();
		data.setId(cursor.getLong(0));
		data.setAuthToken(cursor.getString(1));
		data.setUserId(cursor.getInt(2));
		data.setUsername(cursor.getString(3));
		data.setFirstName(cursor.getString(4));
		data.setName(cursor.getString(5));
		data.setStreet(cursor.getString(6));
		data.setNumber(cursor.getString(7));
		data.setPostalCode(cursor.getString(8));
		data.setCity(cursor.getString(9));
		data.setCountry(cursor.getString(10));
		data.setPhone(cursor.getString(11));
		data.setEmailAddress(cursor.getString(12));
		data.setState(cursor.getString(13));
		data.setMedicalInfo(cursor.getString(14));
		data.setBloodType(cursor.getString(15));
		data.setPicture(cursor.getString(16));
		data.setPin(cursor.getString(17));
		data.setUuid(cursor.getString(18));
		data.setMajor(cursor.getInt(19));
		data.setMinor(cursor.getInt(20));
		data.setIdentifier(cursor.getString(21));
		data.setTest(cursor.getString(22));
		data.setSecuritas(cursor.getString(23));
		data.setBattery(cursor.getString(24));
		data.setContacts(cursor.getString(25));
		data.setListen(cursor.getString(26));
		data.setMac(cursor.getString(27));
		data.setCountryIso(cursor.getString(28));
		return data;
	}
	
	/**
	 * Apart from the id, index 4 (attempts) is the only integer column; the others are read as
	 * text.
	 */
	private AlertRecord cursorToAlertRecord(Cursor cursor){
		AlertRecord result = new AlertRecord();
		result.setId(cursor.getLong(0));		
		result.setAlertType(cursor.getString(1));
		result.setJson(cursor.getString(2));
		result.setSound(cursor.getString(3));
		result.setAttempts(cursor.getInt(4));
		result.setUrl(cursor.getString(5));
		result.setState(cursor.getString(6));
		return result;
	}
	
	/**
	 * Indices follow smartAlarmColumns; latitude and longitude at 5 and 6 come back as strings,
	 * and start_timestamp at 3 is read with getInt into an int field.
	 */
	private SmartAlarm cursorToSmartAlarm(Cursor cursor){ 
		SmartAlarm result = new SmartAlarm();
		result.setId(cursor.getLong(0));
		result.setInternalId(cursor.getInt(1));
		result.setAlarmId(cursor.getInt(2));
		result.setStartTimestamp(cursor.getInt(3));
		result.setDuration(cursor.getInt(4));
		result.setLatitude(cursor.getString(5));
		result.setLongitude(cursor.getString(6));
		result.setLocationString(cursor.getString(7));
		result.setLocationCondition(cursor.getString(8));
		result.setLocationReached(cursor.getInt(9));
		result.setSecuritasEnabled(cursor.getInt(10));
		result.setAlarmType(cursor.getString(11));
		result.setPersonalNote(cursor.getString(12));
		result.setContacts(cursor.getString(13));
		result.setRadius(cursor.getInt(14));
		result.setTransportType(cursor.getInt(15));
		return result;
	}
	
}
