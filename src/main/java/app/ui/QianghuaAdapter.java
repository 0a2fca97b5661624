/*
 * Lists practice chapters, showing each one's title and question count in a font loaded from the
 * asset "light.otf", with views cached through a holder set as the tag.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solnerel.kaoshi.kjcj.R;

import java.util.List;

import model.Chapter;

public class QianghuaAdapter extends ArrayAdapter<Chapter> {
	public Activity activity;
	
	public static class QianghuaHolder {
		public TextView titleView;
		public TextView chaptersView;
	}

	public QianghuaAdapter(Activity activity, List<Chapter> objects) {
		super(activity, 0, objects);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		QianghuaHolder holder;
		if (convertView == null) {
			convertView = ((Activity) getContext()).getLayoutInflater().inflate(
					R.layout.item_qianghua, null);
			holder = new QianghuaHolder();
			holder.titleView = convertView.findViewById(R.id.title);
			holder.chaptersView = convertView.findViewById(R.id.chapternums);
			convertView.setTag(holder);
		} else {
			holder = (QianghuaHolder) convertView.getTag();
		}

		Chapter item = getItem(position);
		//字体
        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "light.otf");
		holder.titleView.setText(item.getTitle());
		// The count is followed by "题", so 30 questions shows "30题".
		holder.chaptersView.setText(item.getQuestionCount() + "题");
		holder.titleView.setTypeface(typeface);
        holder.chaptersView.setTypeface(typeface);
		return convertView;
	}

}
