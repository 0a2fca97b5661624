/*
 * Lists past exam attempts, numbered from 1, each showing its score and time plus the subject name
 * found through AppConfig's subject arrays. Rows reuse convertView, with their views cached in a
 * holder set as the tag.
 */
package app.ui;

import ui.AppConfig;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solnerel.kaoshi.kjcj.R;

import java.util.List;

import model.ExamRecord;

public class ExamRecordAdapter extends ArrayAdapter<ExamRecord> {

    public static class ExamRecordHolder {
        public TextView titleView;
        public TextView timesView;
        public TextView tablesView;
    }

    public ExamRecordAdapter(Activity activity, List<ExamRecord> objects) {
        super(activity, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //listview的常规操作
        ExamRecordHolder holder;

        if (convertView == null) {
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(
                    R.layout.item_examrecord, null);
            holder = new ExamRecordHolder();
            holder.titleView = convertView.findViewById(R.id.title);
            holder.timesView = convertView.findViewById(R.id.times);
            holder.tablesView = convertView.findViewById(R.id.tables);
            convertView.setTag(holder);
        } else {
            holder = (ExamRecordHolder) convertView.getTag();
        }

        ExamRecord item = getItem(position);

        // For example, the item at position 2 with score 85 shows "第3次考试（85分）".
        holder.titleView.setText("第" + (position + 1) + "次考试（" + item.getScore() + "分）");
        holder.timesView.setText(item.getTime());
        // subjectIds and kemuNames are parallel arrays. The loop is bounded by kemuNames.length,
        // so subjectIds must be at least as long. The first matching id wins; no match shows none.
        holder.tablesView.setText("");
        for (int i = 0; i < AppConfig.kemuNames.length; i++) {
            if (item.getSubjectId() == AppConfig.subjectIds[i]) {
                holder.tablesView.setText(AppConfig.kemuNames[i]);
                break;
            }
        }

        return convertView;
    }

}
