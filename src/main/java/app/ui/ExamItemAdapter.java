/*
 * Renders each exam question as a numbered cell whose background shows whether it is unanswered,
 * answered correctly, or answered wrongly. Rows reuse convertView, and their views are cached in a
 * holder stored as the view's tag.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnerel.kaoshi.kjcj.R;

import java.util.List;

import model.Question;

public class ExamItemAdapter extends ArrayAdapter<Question> {
	public Activity activity;
	
	public static class ExamItemHolder {
		public TextView numView;
		public LinearLayout llContainer;
	}

	public ExamItemAdapter(Activity activity, List<Question> objects) {
		super(activity, 0, objects);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ExamItemHolder holder;
		
		if (convertView == null) {
			convertView = ((Activity) getContext()).getLayoutInflater().inflate(
					R.layout.item_examitem, null);
			holder = new ExamItemHolder();
			holder.numView = convertView.findViewById(R.id.itemnum);
			holder.llContainer = convertView.findViewById(R.id.ll);
			convertView.setTag(holder);
		} else {
			holder = (ExamItemHolder) convertView.getTag();
		}
		
		Question item = getItem(position);
		// Numbering is 1-based, so position 0 shows "1".
		holder.numView.setText((position + 1) + "");
		
		// A myAnswer of -1 selects the plain background. Otherwise the row shows the correct
		// background when myAnswer equals the answer and the wrong background when it does not;
		// for example, with answer 2, a myAnswer of 2 is correct and 0 is wrong.
		if(item.getMyAnswer() == -1){
			holder.llContainer.setBackgroundResource(R.drawable.bg_examitem);
		}else if(item.getMyAnswer() == item.getAnswer()){
			holder.llContainer.setBackgroundResource(R.drawable.bg_examitem_r);
		}else{
			holder.llContainer.setBackgroundResource(R.drawable.bg_examitem_w);
		}

		return convertView;
	}

}
