/*
 * Plain holder for one contact's first name, name and mobile phone, each null until set.
 */
package be.elmemex.amicimi.model;

public class ContactTracking {

    public String first_name = null;
    public String name = null;
    public String mphone = null;
}
