/*
 * Fills each list row with a MenuItem's title and icon. A row layout is inflated only when the
 * list has no recycled row to reuse, and the row's two views are cached in a holder stored as its
 * tag.
 */
package be.elmemex.amicimi;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class IconTextAdapter extends ArrayAdapter<MenuItem> {

	Context				context;
	int					layoutResId;
	MenuItem[]			items	= null;

	public IconTextAdapter(Context context, int layoutResourceId, MenuItem[] data) {
		super(context, layoutResourceId, data);
		this.layoutResId = layoutResourceId;
		this.context = context;
		this.items = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		IconTextHolder holder = null;

		if (row == null) {
			// The context given to the constructor must be an Activity, or this cast fails the
			// first time a row is built.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResId, parent, false);

			holder = new IconTextHolder();
			holder.icon = (ImageView) row.findViewById(R.id.imageView1);
			holder.text = (TextView) row.findViewById(R.id.textView1);

			row.setTag(holder);
		} else {

			holder = (IconTextHolder) row.getTag();
		}

		// Position indexes the constructor's array directly.
		MenuItem item = items[position];
		holder.text.setText(item.getTitle());
		holder.icon.setImageResource(item.getIconResId());

		return row;
	}

	static class IconTextHolder {
		TextView	text;
		ImageView	icon;
	}

}
