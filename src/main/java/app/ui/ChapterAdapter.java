/*
 * Fills each row of a chapter list with the chapter title, a count of questions done against its
 * total, a progress bar and a numbered round badge. Rows are inflated once and then reused through
 * a holder kept in the view tag. The done count is read from the "myflag" preferences while each
 * row is drawn, so a row shows the stored value at the moment it is bound.
 */
package app.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnerel.kaoshi.kjcj.R;

import java.util.List;

import model.Chapter;

public class ChapterAdapter extends ArrayAdapter<Chapter> {

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated, not
     * each time it is reused.
     */
    public static class ChapterHolder {
        public TextView titleView;
        public TextView chapterNumsView;
        public ProgressBar progressBar;
        public TextView numView;
    }

    public SharedPreferences prefs;

    /**
     * Badge backgrounds are picked by list position and cycle through these seven drawables.
     */
    public int[] roundBackgrounds = {R.drawable.bg_round_1,
            R.drawable.bg_round_2, R.drawable.bg_round_3,
            R.drawable.bg_round_4, R.drawable.bg_round_5,
            R.drawable.bg_round_6, R.drawable.bg_round_7};

    public ChapterAdapter(Activity context, List<Chapter> dataset) {
        super(context, 0, dataset);
        prefs = context.getSharedPreferences("myflag", Activity.MODE_PRIVATE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChapterHolder holder;
        if (convertView == null) {
            convertView = ((Activity) getContext()).getLayoutInflater()
                    .inflate(R.layout.item_title, null);
            holder = new ChapterHolder();
            holder.titleView = (TextView) convertView
                    .findViewById(R.id.title);
            holder.chapterNumsView = (TextView) convertView
                    .findViewById(R.id.chapternums);
            holder.numView = (TextView) convertView.findViewById(R.id.num);
            holder.progressBar = (ProgressBar) convertView
                    .findViewById(R.id.my_progress);
            convertView.setTag(holder);
        } else {
            holder = (ChapterHolder) convertView.getTag();
        }

        Chapter item = getItem(position);
        holder.titleView.setText(item.getTitle());

        // The key joins title and id with no separator, and a chapter with nothing stored counts
        // as 0 done.
        int donenum = prefs.getInt("donenum_" + item.getTitle() + item.getId(), 0);
        String chapterNums = "<font color=#00a1e0>" + donenum + "</font>/"
                + item.getQuestionCount();
        holder.chapterNumsView.setText(Html.fromHtml(chapterNums));

        // Integer percentage, truncated toward zero: 7 done of 30 gives 700 / 30 = 23. A chapter
        // without questions shows 0.
        int progress = item.getQuestionCount() == 0 ? 0 : donenum * 100 / item.getQuestionCount();
        holder.progressBar.setProgress(progress);
        holder.numView.setText("" + (position + 1));
        // Position 8 gives 8 % 7 = 1, so row 9 uses bg_round_2 and the badge colours repeat every
        // seven rows.
        holder.numView.setBackgroundResource(roundBackgrounds[position % roundBackgrounds.length]);

        return convertView;
    }
}
