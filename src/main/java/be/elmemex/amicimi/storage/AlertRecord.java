/*
 * Mutable holder for one alert row, built by cursorToAlertRecord from columns 0 to 6 in that
 * order.
 */
package be.elmemex.amicimi.storage;

public class AlertRecord {
	/**
	 * Row _id; updateAlertState and updateAlertAttempts receive it as a string to select the row.
	 */
	private long id;
	private String alertType;
	private String json;
	private String sound;
	/**
	 * Filled with getInt from column 4.
	 */
	private int attempts;
	private String url;
	private String state;
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getAlertType() {
		return alertType;
	}
	public void setAlertType(String alertType) {
		this.alertType = alertType;
	}
	public String getJson() {
		return json;
	}
	public void setJson(String json) {
		this.json = json;
	}
	public String getSound() {
		return sound;
	}
	public void setSound(String sound) {
		this.sound = sound;
	}
	public int getAttempts() {
		return attempts;
	}
	public void setAttempts(int attempts) {
		this.attempts = attempts;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setState(String state)
	{
		this.state = state;
	}
	
}
