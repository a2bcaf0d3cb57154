package be.elmemex.amicimi.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import be.elmemex.amicimi.R;
import be.elmemex.amicimi.geofence.GeofenceEntry;
import be.elmemex.amicimi.geofence.GeofenceManager;

import java.util.ArrayList;

/**
 * Geofence list with an on/off toggle per entry; a toggle change is written to the entry and
 * handed to GeofenceManager.
 */
public class GeofenceAdapter extends ArrayAdapter<GeofenceEntry> {

	private ArrayList<GeofenceEntry>	geofences	= new ArrayList<GeofenceEntry>();

	public GeofenceAdapter(Context context,
			int textViewResourceId, ArrayList<GeofenceEntry> objects) {
		super(context, textViewResourceId, objects);
		geofences.addAll(objects);
	}
	
	/**
	 * Replaces the list by reference rather than copying it; null gives zero rows.
	 */
	public void setGeofences(ArrayList<GeofenceEntry> geofences){
		this.geofences = geofences;
	}
	
	@Override
	public int getCount() {
		return geofences != null ? geofences.size() : 0;
	}

	private class GeofenceViewHolder {
		TextView		nameText;
		ToggleButton	toggle;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// assign the view we are converting to a local variable
		View v = convertView;

		Log.v("ConvertView", String.valueOf(position));

		// first check to see if the view is null. if so, we have to inflate it.
		// to inflate it basically means to render, or show, the view.

		GeofenceViewHolder holder = null;

		if (v == null) {

			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			v = inflater.inflate(R.layout.table_geofence, null);

			holder = new GeofenceViewHolder();

			holder.nameText = (TextView) v.findViewById(R.id.table_text_geofence);
			holder.toggle = (ToggleButton) v.findViewById(R.id.table_toggle_geofence);

			// Attached once per inflated row; the entry is read from the tag at click time, so a
			// recycled row acts on the entry it currently shows.
			holder.toggle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ToggleButton button = (ToggleButton)v;
					GeofenceEntry entry = (GeofenceEntry)button.getTag();
					
					// The toggle has already changed state when onClick runs, so isChecked is the
					// new value.
					entry.enabled = button.isChecked();
					GeofenceManager.getInstance().saveGeofence(entry);
					
				}
			});
			
			v.setTag(holder);
		} else {

			holder = (GeofenceViewHolder) v.getTag();
		}

		GeofenceEntry geofence = geofences.get(position);

		// set the text view string.
		holder.nameText.setText(geofence.name);
		// Binding uses setChecked, which does not invoke the click listener, so showing a row
		// never calls saveGeofence.
		holder.toggle.setTag(geofence);
		holder.toggle.setChecked(geofence.enabled);
		
		return v;

	}

}
