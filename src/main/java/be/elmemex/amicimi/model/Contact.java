package be.elmemex.amicimi.model;

import com.google.gson.annotations.SerializedName;

/**
 * One emergency contact of the user. Gson reads and writes it from the JSON array kept in
 * UserData.contacts, under the keys first_name, name, email_address, phone and type (the relation
 * label: the localized txt_parents or txt_other text). The selection flag of the pick list is not
 * stored.
 */
public class Contact {

	@SerializedName("first_name")
	private String firstName;
	@SerializedName("name")
	private String name;
	@SerializedName("email_address")
	private String email;
	@SerializedName("phone")
	private String phone;
	@SerializedName("type")
	private String type;

	private transient boolean selected;

	public Contact(String email, String name, String firstName, String phone, boolean selected) {
		this.email = email;
		this.name = name;
		this.firstName = firstName;
		this.phone = phone;
		this.selected = selected;
	}

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getPhone() {
		return phone;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
