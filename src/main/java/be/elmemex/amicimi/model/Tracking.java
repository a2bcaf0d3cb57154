/*
 * Plain holder for a tracking summary; smart_alarm and is_active are ints, the start time a
 * string.
 */
package be.elmemex.amicimi.model;

public class Tracking {

    public String id;
    public String name;
    public String first_name;
    public int smart_alarm;
    public String destination_string;
    public String start_timestamp;
    public int is_active;
}
