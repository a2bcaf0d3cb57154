/*
 * Plain holder for one recorded location: id, text label, latitude, longitude and a timestamp kept
 * as a string.
 */
package be.elmemex.amicimi.model;

public class LocationTracking {

    public int location_id = 0;
    public String location_string = null;
    public double location_lat = 0;
    public double location_long = 0;
    public String location_timestamp = null;
}
