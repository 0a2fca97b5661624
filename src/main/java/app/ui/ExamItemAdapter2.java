/*
 * Draws one cell per exam question, showing the question's own number on a background that marks
 * it as unanswered, answered correctly or answered wrongly. Cells are inflated once and reused
 * through a holder stored in the view tag, and the background is set again on every bind.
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

public class ExamItemAdapter2 extends ArrayAdapter<Question> {
		
		/**
		 * Keeps the number label and background container so a reused cell skips the view lookups.
		 */
		public static class ExamItemHolder {
			public TextView numberView;
			public LinearLayout container;
		}

		public Activity activity;

		public ExamItemAdapter2(Activity context, List<Question> dataset) {
			super(context, 0, dataset);
			activity = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ExamItemHolder holder;
			if (convertView == null) {
				convertView = ((Activity) getContext()).getLayoutInflater()
						.inflate(R.layout.item_examitem, null);
				holder = new ExamItemHolder();
				holder.numberView = (TextView) convertView
						.findViewById(R.id.itemnum);
				holder.container = (LinearLayout) convertView
						.findViewById(R.id.ll);

				convertView.setTag(holder);
			} else {
				holder = (ExamItemHolder) convertView.getTag();
			}

			Question item = getItem(position);
			// Uses the number stored on the question, not the list position, so the cells follow
			// the question numbering.
			holder.numberView.setText("" + item.getNumber());

			// -1: not answered yet; otherwise right or wrong answer
			if (item.getUserAnswer() == -1) {
                holder.container.setBackgroundResource(R.drawable.bg_examitem);
			} else if (item.getUserAnswer() == item.getAnswer()) {
                holder.container.setBackgroundResource(R.drawable.bg_examitem_r);
			} else {
                holder.container.setBackgroundResource(R.drawable.bg_examitem_w);
			}

			return convertView;
		}

	}
