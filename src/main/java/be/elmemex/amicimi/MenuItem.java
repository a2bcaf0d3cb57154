package be.elmemex.amicimi;

/**
 * One row of the home screen's drawer menu: a title and an icon resource, as IconTextAdapter
 * shows them.
 */
public class MenuItem {

	private final String	title;
	private final int		iconResId;

	public MenuItem(String title, int iconResId) {
		this.title = title;
		this.iconResId = iconResId;
	}

	public String getTitle() {
		return title;
	}

	public int getIconResId() {
		return iconResId;
	}
}
