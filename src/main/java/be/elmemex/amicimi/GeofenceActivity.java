/*
 * Lists the stored geofences and lets the user open one on a map. The list comes from
 * GeofenceManager at creation and again on every onResume, so removals made on the info screen
 * show on return. A click or long click turns the row position into an intent carrying start and
 * destination coordinates, name, alarm type and the position as "id", which the info screen uses
 * to find the entry again. A toggle switches geofencing on or off in GeofenceManager.
 */
package be.elmemex.amicimi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ToggleButton;

import be.elmemex.amicimi.adapters.GeofenceAdapter;
import be.elmemex.amicimi.geofence.GeofenceEntry;
import be.elmemex.amicimi.geofence.GeofenceManager;
import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.UserData;

import java.util.ArrayList;
import java.util.List;

public class GeofenceActivity extends Activity {

	List<GeofenceEntry> geofences;
	/**
	 * Position of the last tapped row. It is also sent as the "id" extra, so it must match the
	 * index in GeofenceManager's stored list.
	 */
	int selectedPosition;
	ListView listView;
	ToggleButton geofenceToggle;
	GeofenceAdapter adapter;
	Context context;
	UserData userData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userData = AlarmDatabase.getInstance().getUserData();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_geofence);

		listView = (ListView) findViewById(R.id.list_geofence);
		geofenceToggle = (ToggleButton) findViewById(R.id.toggle_geofence);
		geofenceToggle.setChecked(GeofenceManager.getInstance().isEnabled());
		context = this;

		geofences = new ArrayList<GeofenceEntry>();
		// The stored list replaces the empty one made above. The adapter gets its own copy, so
		// later changes reach it only through setGeofences in onResume.
		geofences = GeofenceManager.getInstance().getStoredGeofences();
		adapter = new GeofenceAdapter(this, R.layout.table_address, new ArrayList<GeofenceEntry>(geofences));

		listView.setAdapter(adapter);
		listView.setFocusable(false);
		listView.setFocusableInTouchMode(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				openGeofenceInfo(position);
			}
		});

		// Returning true consumes the long click, so it doesn't also fire as a plain click.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				openGeofenceInfo(position);
				return true;
			}
		});

	}

	/**
	 * Reads the geofences field, which onResume refreshes, so the position refers to the list last
	 * loaded.
	 */
	private void openGeofenceInfo(int position) {
		Log.v("long clicked", "pos: " + position);

		selectedPosition = position;


		if (geofences == null)
			return;


		GeofenceEntry geofence = geofences.get(selectedPosition);

		if (geofence == null)
			return;

		Intent intent = new Intent(context, GeofenceInfoActivity.class);
		Bundle extras = new Bundle();
		extras.putDouble("startLat", geofence.latitude);
		extras.putDouble("startLon", geofence.longitude);
		// The destination coordinates are stored as text in destinationLatitude and
		// destinationLongitude. parseDouble turns "51.05" into 51.05 and throws on null or
		// non-numeric text.
		extras.putDouble("endLat", Double.parseDouble(geofence.destinationLatitude));
		extras.putDouble("endLon", Double.parseDouble(geofence.destinationLongitude));
		extras.putString("name", geofence.name);
		extras.putString("type", geofence.alarmType);
		extras.putInt("id", selectedPosition);
		intent.putExtras(extras);
		
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v("GeofenceAcitivty", "onResume");
		geofences = GeofenceManager.getInstance().getStoredGeofences();
		// The cast expects getStoredGeofences to return an ArrayList.
		adapter.setGeofences((ArrayList<GeofenceEntry>) geofences);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Each call flips the list between no selection and multiple selection.
	 */
	public void setSelectMode(View v) {
		if (listView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		} else {
			listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		}
	}

	public void onGeofenceToggleClicked(View view) {
		if (((ToggleButton) view).isChecked()) {
			GeofenceManager.getInstance().setEnabled(true);
		} else {
			GeofenceManager.getInstance().setEnabled(false);
		}
	}
}
