/*
 * Shows AppInfo items in the platform's two-line list row: the base class inflates the row and
 * fills text1 from the item's toString, then getView overwrites text1 with the name and text2 with
 * the info.
 */
package recommendlist;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** Rows of the recommended apps: name, and the app's text below it. */
public class RecommendAdapter extends ArrayAdapter<AppInfo> {

	public RecommendAdapter(Activity activity, List<AppInfo> items) {
		// text1 is passed as the field id because the base class needs one TextView to bind; its
		// text is replaced in getView.
		super(activity, android.R.layout.simple_list_item_2, android.R.id.text1, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		AppInfo item = getItem(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(item.getName());
		((TextView) row.findViewById(android.R.id.text2)).setText(item.getInfo());
		return row;
	}
}
