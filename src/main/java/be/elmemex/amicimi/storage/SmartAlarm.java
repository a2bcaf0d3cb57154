/*
 * Plain mutable holder for the single smartalarm row; AlarmDatabase fills it from a cursor or from
 * defaults and writes it back whole with updateSmartAlarm. Its fields mirror the table columns one
 * to one, and the setters store values without checks.
 */
package be.elmemex.amicimi.storage;

public class SmartAlarm {

	/**
	 * Row _id; updateSmartAlarm and resetSmartAlarm use it to pick the row, so it should be the
	 * value that getSmartAlarm returned.
	 */
	private long id;
	private int internalId;
	private int alarmId;
	/**
	 * Kept as int, read with getInt, and 0 by default.
	 */
	private int startTimestamp;
	private int duration;
	/**
	 * Latitude and longitude are kept as text, empty by default, not as numbers.
	 */
	private String latitude;
	private String longitude;
	private String locationString;
	private String locationCondition;
	/**
	 * locationReached and securitasEnabled are stored as integer columns and are 0 in a new or
	 * reset row.
	 */
	private int locationReached;
	private int securitasEnabled;
	private String alarmType;
	private String personalNote;
	private String contacts;
	private int radius;
	/**
	 * Defaults to 99 in both getSmartAlarm and resetSmartAlarm.
	 */
	private int transportType;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public int getInternalId() {
		return internalId;
	}
	public void setInternalId(int internalId) {
		this.internalId = internalId;
	}
	public int getAlarmId() {
		return alarmId;
	}
	public void setAlarmId(int alarmId) {
		this.alarmId = alarmId;
	}
	public int getStartTimestamp() {
		return startTimestamp;
	}
	public void setStartTimestamp(int startTimestamp) {
		this.startTimestamp = startTimestamp;
	}
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	public String getLocationString() {
		return locationString;
	}
	public void setLocationString(String locationString) {
		this.locationString = locationString;
	}
	public String getLocationCondition() {
		return locationCondition;
	}
	public void setLocationCondition(String locationCondition) {
		this.locationCondition = locationCondition;
	}
	public int getLocationReached() {
		return locationReached;
	}
	public void setLocationReached(int locationReached) {
		this.locationReached = locationReached;
	}
	public int getSecuritasEnabled() {
		return securitasEnabled;
	}
	public void setSecuritasEnabled(int securitasEnabled) {
		this.securitasEnabled = securitasEnabled;
	}
	public String getAlarmType() {
		return alarmType;
	}
	public void setAlarmType(String alarmType) {
		this.alarmType = alarmType;
	}
	public String getPersonalNote() {
		return personalNote;
	}
	public void setPersonalNote(String personalNote) {
		this.personalNote = personalNote;
	}
	public String getContacts() {
		return contacts;
	}
	public void setContacts(String contacts) {
		this.contacts = contacts;
	}
	public int getRadius() {
		return radius;
	}
	public void setRadius(int radius) {
		this.radius = radius;
	}
	public int getTransportType() {
		return transportType;
	}
	public void setTransportType(int transportType) {
		this.transportType = transportType;
	}
	
	
}
