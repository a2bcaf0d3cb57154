/*
 * Plain holder for the full data of one tracking: Tracking's fields plus stop time, picture URL,
 * audio strings, and lists of locations and contacts. Here smart_alarm is a String.
 */
package be.elmemex.amicimi.model;

import java.util.ArrayList;

public class TrackingDetail {

    public String id;
    public String name;
    public String first_name;
    public String smart_alarm;
    public String destination_string;
    public String start_timestamp;
    public String stop_timestamp;
    public int is_active;
    public String picture_url;
    public String[] audios;
    public ArrayList<LocationTracking> locations;
    public ArrayList<ContactTracking> contacts;
    public String securitas;
    public String mphone;
}
