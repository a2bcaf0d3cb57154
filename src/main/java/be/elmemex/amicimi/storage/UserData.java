/*
 * Plain mutable holder for the single userdata profile row; AlarmDatabase fills it from a cursor
 * or from defaults and writes every field except id back with updateUserData. Getters and setters
 * store and return values as given, with no checks. Every String field must be non-null before
 * updateUserData, because each column is declared not null.
 */
package be.elmemex.amicimi.storage;

public class UserData {

   /**
    * Row _id from the database; updateUserData uses it to choose the row to overwrite, and it is
    * -1 when the default insert in getUserData failed.
    */
   private long id;
   private String authToken;
   /**
    * Stored in an integer column and 0 in a new profile.
    */
   private int userId;
   private String username;
   private String firstName;
   private String name;
   private String street;
   private String number;
   private String postalCode;
   private String city;
   private String country;
   private String phone;
   private String emailAddress;
   /**
    * Set to intro when getUserData creates the profile.
    */
   private String state;
   private String medicalInfo;
   private String bloodType;
   private String picture;
   private String pin;
   private String uuid;
   /**
    * major and minor are integer columns, read with getInt and both 0 by default.
    */
   private int major;
   private int minor;
   private String identifier;
   /**
    * test, securitas and listen hold the text off in a new profile.
    */
   private String test;
   private String securitas;
   private String battery;
   private String contacts;
   private String listen;
   /**
    * mac and countryIso sit in columns that onUpgrade adds with an empty default to older
    * databases.
    */
   private String mac;
   private String countryIso;
   
/**
 * Each accessor returns exactly what its setter stored, so a String field that was never set reads
 * as null.
 */
public long getId() {
	return id;
}
public void setId(long id) {
	this.id = id;
}
public String getAuthToken() {
	return authToken;
}
public void setAuthToken(String authToken) {
	this.authToken = authToken;
}
public int getUserId() {
	return userId;
}
public void setUserId(int userId) {
	this.userId = userId;
}
public String getUsername() {
	return username;
}
public void setUsername(String username) {
	this.username = username;
}
public String getFirstName() {
	return firstName;
}
public void setFirstName(String firstName) {
	this.firstName = firstName;
}
public String getName() {
	return name;
}
public void setName(String name) {
	this.name = name;
}
public String getStreet() {
	return street;
}
public void setStreet(String street) {
	this.street = street;
}
public String getNumber() {
	return number;
}
public void setNumber(String number) {
	this.number = number;
}
public String getPostalCode() {
	return postalCode;
}
public void setPostalCode(String postalCode) {
	this.postalCode = postalCode;
}
public String getCity() {
	return city;
}
public void setCity(String city) {
	this.city = city;
}
public String getCountry() {
	return country;
}
public void setCountry(String country) {
	this.country = country;
}
public String getPhone() {
	return phone;
}
public void setPhone(String phone) {
	this.phone = phone;
}
public String getEmailAddress() {
	return emailAddress;
}
public void setEmailAddress(String emailAddress) {
	this.emailAddress = emailAddress;
}
public String getState() {
	return state;
}
public void setState(String state) {
	this.state = state;
}
public String getMedicalInfo() {
	return medicalInfo;
}
public void setMedicalInfo(String medicalInfo) {
	this.medicalInfo = medicalInfo;
}
public String getBloodType() {
	return bloodType;
}
public void setBloodType(String bloodType) {
	this.bloodType = bloodType;
}
public String getPicture() {
	return picture;
}
public void setPicture(String picture) {
	this.picture = picture;
}
public String getPin() {
	return pin;
}
public void setPin(String pin) {
	this.pin = pin;
}
public String getUuid() {
	return uuid;
}
public void setUuid(String uuid) {
	this.uuid = uuid;
}
public int getMajor() {
	return major;
}
public void setMajor(int major) {
	this.major = major;
}
public int getMinor() {
	return minor;
}
public void setMinor(int minor) {
	this.minor = minor;
}
public String getIdentifier() {
	return identifier;
}
public void setIdentifier(String identifier) {
	this.identifier = identifier;
}
public String getTest() {
	return test;
}
public void setTest(String test) {
	this.test = test;
}
public String getSecuritas() {
	return securitas;
}
public void setSecuritas(String securitas) {
	this.securitas = securitas;
}
public String getBattery() {
	return battery;
}
public void setBattery(String battery) {
	this.battery = battery;
}
public String getContacts() {
	return contacts;
}
public void setContacts(String contacts) {
	this.contacts = contacts;
}
public String getListen() {
	return listen;
}
public void setListen(String listen) {
	this.listen = listen;
}
public String getMac() {
	return mac;
}
public void setMac(String mac) {
	this.mac = mac;
}
public String getCountryIso() {
	return countryIso;
}
public void setCountryIso(String countryIso) {
	this.countryIso = countryIso;
}
   
   
   
}
