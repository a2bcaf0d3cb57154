/*
 * Lists trackings as two-line rows. The top line holds the person's first name and name; the
 * bottom line shows the start time as a day, month, year and hour-minute string, when a start time
 * is present. The constructor copies the given list and logs its size and first element.
 */
package be.elmemex.amicimi.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import be.elmemex.amicimi.R;
import be.elmemex.amicimi.model.Tracking;

import util.log.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TrackingAdapter extends ArrayAdapter<Tracking> {

	private ArrayList<Tracking>	trackings	= new ArrayList<Tracking>();

	public TrackingAdapter(Context context,
			int textViewResourceId, ArrayList<Tracking> objects) {
		super(context, textViewResourceId, objects);
		trackings.addAll(objects);
		Logger.log("Tracker", "size of list is " + trackings.size());
		if (trackings.size() > 0) {
			Logger.log("Tracker", "first element is: "
					+ trackings.get(0).first_name + " full: "
					+ trackings.get(0).toString());
		}
	}

	@Override
	public int getCount() {
		return trackings != null ? trackings.size() : 0;
	}

	private class TrackingViewHolder {
		TextView	topText;
		TextView	bottomText;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// assign the view we are converting to a local variable
		View v = convertView;

		Log.v("ConvertView", String.valueOf(position));

		// first check to see if the view is null. if so, we have to inflate it.
		// to inflate it basically means to render, or show, the view.

		TrackingViewHolder holder = null;

		if (v == null) {

			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			v = inflater.inflate(R.layout.table_tracking, null);

			holder = new TrackingViewHolder();

			holder.topText = (TextView) v.findViewById(R.id.table_text_top);
			holder.bottomText = (TextView) v.findViewById(R.id.table_text_bottom);

			v.setTag(holder);
		} else {

			holder = (TrackingViewHolder) v.getTag();
		}

		Tracking tracking = trackings.get(position);

		// set the text view string.
		holder.topText.setText(tracking.first_name + " " + tracking.name);

		if (tracking.start_timestamp != null) {
			// start_timestamp holds whole seconds as a string, and multiplying by 1000 gives the
			// milliseconds Date expects, so "1500" becomes 1500000 ms. Text that is not a whole
			// number throws NumberFormatException here.
			long epoch = Long.valueOf(tracking.start_timestamp) * 1000;
			Date date = new Date(epoch);
			// kk counts hours from 1 to 24, so midnight prints as 24:00 rather than 00:00; the
			// device's default time zone applies.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy kk:mm");
			holder.bottomText.setText(dateFormat.format(date));
		}

		return v;

	}

}
