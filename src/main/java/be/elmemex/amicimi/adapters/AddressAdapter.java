package be.elmemex.amicimi.adapters;

import android.content.Context;
import android.location.Address;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import be.elmemex.amicimi.R;

import java.util.ArrayList;

/**
 * Lists Address results with the first address line on top and the second line below.
 */
public class AddressAdapter extends ArrayAdapter<Address> {

	private ArrayList<Address>	addresses	= new ArrayList<Address>();

	public AddressAdapter(Context context,
			int textViewResourceId, ArrayList<Address> objects) {
		super(context, textViewResourceId, objects);
		// getView reads this private copy, taken once when the adapter is built.
		addresses.addAll(objects);
	}

	private class AddressViewHolder {
		TextView	addressLine;
		TextView	cityLine;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// assign the view we are converting to a local variable
		View v = convertView;

		Log.v("ConvertView", String.valueOf(position));

		// first check to see if the view is null. if so, we have to inflate it.
		// to inflate it basically means to render, or show, the view.

		AddressViewHolder holder = null;

		if (v == null) {

			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			// Inflated without a parent, so layout parameters on the row's root in XML are not
			// applied.
			v = inflater.inflate(R.layout.table_address, null);

			holder = new AddressViewHolder();

			holder.addressLine = (TextView) v.findViewById(R.id.text);
			holder.cityLine = (TextView) v.findViewById(R.id.textCity);

			v.setTag(holder);
		} else {

			holder = (AddressViewHolder) v.getTag();
		}

		Address address = addresses.get(position);

		// set the text view string.
		holder.addressLine.setText(address.getAddressLine(0));
		// For an address with a single line this is null, which shows as empty text.
		holder.cityLine.setText(address.getAddressLine(1));
		// Lets code handling the row get the Address back from the view.
		holder.addressLine.setTag(address);

		return v;

	}

}
