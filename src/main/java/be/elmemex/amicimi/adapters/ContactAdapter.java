/*
 * Backs a list that mixes plain rows, section headers and separator rows, all held as strings in
 * insertion order, and can instead show plain rows as checkable contacts. Each add method appends
 * a string; for headers and separators it also records the position in a sorted set.
 * getItemViewType reads those sets, so the list recycles only rows of the same kind. With
 * showCheckboxes on, plain rows take their text and checked state from the contact at the same
 * position, and ticking a box or tapping the name writes the choice back into that Contact.
 */
package be.elmemex.amicimi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.elmemex.amicimi.R;
import be.elmemex.amicimi.model.Contact;

import java.util.ArrayList;
import java.util.TreeSet;

public class ContactAdapter extends BaseAdapter {

	/**
	 * Row texts; a position is a header or separator only when it appears in one of the two index
	 * sets below.
	 */
	private ArrayList<String>			strings			= new ArrayList<String>();
	private TreeSet<Integer>			sectionIndices	= new TreeSet<Integer>();
	private TreeSet<Integer>			separatorIndices	= new TreeSet<Integer>();
	private LayoutInflater				inflater;
	public boolean						showCheckboxes	= false;
	private ArrayList<Contact>			contacts;

	// CONSTANTS
	private static final int			TYPE_ITEM				= 0;
	private static final int			TYPE_SEPARATOR_SECTION	= 1;
	private static final int			TYPE_SEPARATOR_ITEM		= 2;

	// HOLDER_CLASS
	public static class ContactViewHolder {

		public TextView		text;
		CheckBox checkBox;	
	}

	// CONSTRUCTOR
	public ContactAdapter(Context context, ArrayList<Contact> contacts) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Copies the caller's list, so adding or removing contacts there afterwards does not
		// change this adapter; the Contact objects themselves are shared, so selections made here
		// are visible to the caller.
		this.contacts = new ArrayList<Contact>();
		this.contacts.addAll(contacts);
	}

	// CONSTRUCTOR
	public ContactAdapter(Context context) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// ADD ITEM (public)
	public void addItem(String item) {
		strings.add(item);
		notifyDataSetChanged();
	}

	public void addSection(String section) {
		strings.add(section);
		// Records the index just used. After addSection("A"), addItem("Ann") and
		// addSeparator("-"), sections hold {0} and separators hold {2}, so getItemViewType returns
		// 1, 0 and 2 for positions 0, 1 and 2.
		sectionIndices.add(strings.size() - 1);
		notifyDataSetChanged();
	}

	public void addSeparator(String item) {
		strings.add(item);
		separatorIndices.add(strings.size() - 1);
		notifyDataSetChanged();
	}

	// INHERITED METHODS
	@Override
	public Object getItem(int position) {
		return getStringItem(position);
	}

	@Override
	public int getItemViewType(int position) {
		return sectionIndices.contains(position) ? TYPE_SEPARATOR_SECTION
				: (separatorIndices.contains(position) ? TYPE_SEPARATOR_ITEM
						: TYPE_ITEM);
	}

	@Override
	public int getViewTypeCount() {
		// item, section and separator rows
		return 3;
	}

	@Override
	public int getCount() {
		return strings.size();
	}

	public String getStringItem(int position) {
		return strings.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// to attempt to reuse our views

		View v = convertView;

		ContactViewHolder viewHolder;

		int rowType = getItemViewType(position);

		if (v == null) {

			viewHolder = new ContactViewHolder();

			switch (rowType) {
				case TYPE_ITEM:
					if (showCheckboxes) {
						v = inflater.inflate(R.layout.contact_info, null);
						viewHolder.checkBox = (CheckBox) v.findViewById(R.id.checkBox1);
						v.setTag(viewHolder);

						viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {

								CheckBox cb = (CheckBox) v;
								// The contact was put on the box when the row was last bound, so a
								// recycled row updates the contact it currently shows, not the one
								// it was first built for.
								Contact contact = (Contact) cb.getTag();

								contact.setSelected(cb.isChecked());
							}

						});

						viewHolder.text = (TextView) v.findViewById(R.id.text);
						viewHolder.text.setTag(viewHolder.checkBox);

						viewHolder.text.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Reaches the checkbox through the shared parent row, which must
								// be a LinearLayout, then flips it by hand because clicking the
								// text does not toggle the box.
								LinearLayout parent = (LinearLayout) v.getParent();
								CheckBox checkBox = (CheckBox) parent
										.findViewById(R.id.checkBox1);
								checkBox.setChecked(!checkBox.isChecked());

								Contact contact = (Contact) checkBox.getTag();
								contact.setSelected(checkBox.isChecked());
							}
						});
					} else {

						v = inflater.inflate(R.layout.table_item, null);
						viewHolder.text = (TextView) v.findViewById(R.id.text);
					}
					break;
				case TYPE_SEPARATOR_SECTION:
					v = inflater.inflate(R.layout.table_section, null);
					viewHolder.text = (TextView) v.findViewById(R.id.textSeparator);
					break;
				case TYPE_SEPARATOR_ITEM:
					v = inflater.inflate(R.layout.table_item, null);
					viewHolder.text = (TextView) v.findViewById(R.id.text);
					break;
			}

			v.setTag(viewHolder);
		} else {
			viewHolder = (ContactViewHolder) v.getTag();
		}
		if ((showCheckboxes) && (rowType == TYPE_ITEM)) {

			viewHolder.checkBox = (CheckBox) v.findViewById(R.id.checkBox1);
			Contact contact = contacts.get(position);

			String item = contact.getFirstName() + " " + contact.getName();

			viewHolder.text.setText(item);
			if (viewHolder.checkBox != null) {
				viewHolder.checkBox.setChecked(contact.isSelected());
				viewHolder.checkBox.setTag(contact);
			}

		} else {
			String item = strings.get(position);
			viewHolder.text.setText(item);
		}

		return v;
	}

	public ArrayList<Contact> getContacts() {
		return contacts;
	}

}
