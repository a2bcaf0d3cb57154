/*
 * Lists tracked contacts by first name and name, each with a button that opens the phone dialer on
 * that contact's mobile number. The adapter reads from its own copy of the list. The number
 * reaches the click handler through the button's tag, which is refreshed every time a row is
 * bound.
 */
package be.elmemex.amicimi.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import be.elmemex.amicimi.R;
import be.elmemex.amicimi.model.ContactTracking;

import util.log.Logger;

import java.util.ArrayList;

public class ContactTrackingAdapter extends ArrayAdapter<ContactTracking> {

	private Context						context;
	private ArrayList<ContactTracking>	trackings;

	public ContactTrackingAdapter(Context context,
			int textViewResourceId, ArrayList<ContactTracking> trackings) {
		super(context, textViewResourceId, trackings);
		this.context = context;
		// getCount and getView read only this copy, so items changed later through the
		// superclass's list methods do not show up here.
		this.trackings = new ArrayList<ContactTracking>();
		this.trackings.addAll(trackings);
	}

	@Override
	public int getCount() {
		return trackings != null ? trackings.size() : 0;
	}

	private class ContactTrackingViewHolder {
		TextView		nameText;
		ImageButton		callButton;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// assign the view we are converting to a local variable
		View v = convertView;

		Log.v("ConvertView", String.valueOf(position));

		// first check to see if the view is null. if so, we have to inflate it.
		// to inflate it basically means to render, or show, the view.

		ContactTrackingViewHolder holder = null;

		if (v == null) {

			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			v = inflater.inflate(R.layout.table_tracking_contact, null);

			holder = new ContactTrackingViewHolder();

			holder.nameText = (TextView) v.findViewById(R.id.tracking_contact_name);
			holder.callButton = (ImageButton) v.findViewById(R.id.tracking_contact_call);

			v.setTag(holder);

			// The listener is attached once per inflated row and reads the tag at click time, so a
			// recycled row dials the number of the contact it now shows.
			holder.callButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ImageButton button = (ImageButton) v;
					String number = button.getTag().toString();
					Logger.log("Call", number);
					
					// ACTION_DIAL opens the dialer with the number filled in and leaves placing
					// the call to the user; if no app can take the intent, the failure is only
					// logged.
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + number));

					try {
						context.startActivity(intent);
					} catch (Exception e) {
						Logger.error("call not possible:" + e.toString());
					}

				}

			});

		} else {

			holder = (ContactTrackingViewHolder) v.getTag();
		}

		ContactTracking tracking = trackings.get(position);

		// set the text view string.
		holder.nameText.setText(tracking.first_name + " " + tracking.name);

		holder.callButton.setTag(tracking.mphone);

		return v;

	}

}
