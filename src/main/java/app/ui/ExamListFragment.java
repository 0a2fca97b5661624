/*
 * Lists exam chapters from the local SQLite table zhenticlass, filtered by the app's exam type and
 * optionally by an area. Tapping a chapter opens Page_Topic with the chapter's id and title. The
 * area popup reads the area table; a pick stores the area in static fields, reloads the chapters
 * and refreshes the list. loadChapters clears and refills the one chapters list in place, and the
 * kept adapter shows that same list, so every reload appears after notifyDataSetChanged. Analytics
 * page tracking starts in onResume and ends in onPause.
 */
package app.ui;

import ui.AppConfig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.kaoshi.kjcj.Page_Topic;
import com.solnerel.kaoshi.kjcj.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import model.Chapter;

public class ExamListFragment extends Fragment {

    public View rootView;
    public String title;
    public String subtitle;
    public ChapterAdapter adapter = null;
    public Button areaButton;
    public ListView itemList;
    public List<Chapter> chapters;
    public int fatherClassId = 1;
    public int chapterIndex;
    /**
     * -1 means no area filter. Being static, the choice carries over to new instances of this
     * fragment.
     */
    public static int selectedAreaId = -1;
    public static String selectedAreaName = "全国";

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ke2"); // 保证 onPageEnd 在onPause
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPageEnd in onPause, so each visible period is counted once.
        MobclickAgent.onPageStart("ke2");
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.page_ke3, null);

        // The exam type becomes the fatherclassid filter in both chapter queries.
        fatherClassId = AppConfig.examType;
        // A recreated view keeps the list, because the kept adapter shows it.
        if (chapters == null)
            chapters = new ArrayList<Chapter>();

        // Uses the static area, so an area chosen earlier still filters the list after the view is
        // recreated.
        loadChapters(selectedAreaId);

        itemList = (ListView) rootView.findViewById(R.id.itemlist);
        itemList.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // The adapter is built only once and wraps the chapters list by reference. If its
        // construction throws, adapter stays null and the list shows nothing.
        if (adapter == null) {
            try {
                adapter = new ChapterAdapter(getActivity(), chapters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        itemList.setAdapter(adapter);
        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 列表被点击 进入具体科目
                Intent intent = new Intent();
                intent.setClass(getActivity(), Page_Topic.class);

                Bundle data = new Bundle();
                data.putInt("mode", 5);
                data.putInt("fatherclass", 3);
                // Besides the fixed mode and fatherclass values, the row's chapter supplies the id
                // and title.
                data.putInt("chapterid", chapters.get(position).getId());
                data.putString("name", chapters.get(position).getTitle());
                // Title and id are joined with no separator; for example title "Ch1" and id 7 give
                // "Ch1"+"7" = "Ch17".
                data.putString("savetag", chapters.get(position).getTitle() + chapters.get(position).getId());
                intent.putExtras(data);
                startActivity(intent);

                // Replaces the default activity transition with a fade.
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        return rootView;
    }

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
    }

    public void loadChapters(int areaId) {
        final SQLiteDatabase db = AppConfig.openDatabase(getActivity());

        if (db == null) {
            Toast.makeText(getActivity(), "数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！", Toast.LENGTH_LONG).show();
            // Returns before clearing, so the previously loaded chapters stay in the list.
            return;
        }

        // Cleared in place instead of replaced, because the adapter holds this exact list object.
        chapters.clear();

        try {
            Cursor cursor;

            // The default area id -1 drops the area condition, so chapters from every area are
            // listed.
            if (areaId == -1) {
                cursor = db.rawQuery("select * from zhenticlass where fatherclassid=" + fatherClassId + " and mode=0 order by sortid asc", null);
            } else {
                cursor = db.rawQuery("select * from zhenticlass where fatherclassid=" + fatherClassId + " and mode=0 and area=" + areaId + " order by sortid asc", null);
            }

            if (cursor.moveToFirst()) {
                // Each row becomes a Chapter with title, classid as its id and num as its question
                // count, in sortid order.
                do {
                    Chapter chapter = new Chapter();
                    chapter.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    chapter.setId(cursor.getInt(cursor.getColumnIndex("classid")));
                    chapter.setQuestionCount(cursor.getInt(cursor.getColumnIndex("num")));

                    chapters.add(chapter);
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {

        }

        if (db != null) {
            db.close();
        }
    }

    public void showAreaPopup(Context context, View parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popup_arealist, null, false);
        // The last argument makes the popup focusable, so its content view receives the key events
        // handled below.
        final PopupWindow popup = new PopupWindow(view,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setAnimationStyle(R.style.PopupAnimation_alpha);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAsDropDown(parent, 0, 0);
        // 按返回键关闭弹出窗口，其余按键事件一律拦截
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    popup.dismiss();
                }
                // Returns true for every key, so all key presses stop here while the popup is
                // open.
                return true;
            }
        });
        ListView areaListView = (ListView) view.findViewById(R.id.arealist);

        final SQLiteDatabase db = AppConfig.openDatabase(getActivity());

        if (db == null) {
            Toast.makeText(getActivity(), "数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！", Toast.LENGTH_LONG).show();
            return;
        }

        // Areas reuse Chapter: the title holds areaname and the id holds areacode.
        final List<Chapter> areas = new ArrayList<Chapter>();

        try {
            Cursor cursor = db.rawQuery("select * from area order by id asc", null);

            if (cursor.moveToFirst()) {
                do {
                    Chapter chapter = new Chapter();
                    chapter.setTitle(cursor.getString(cursor.getColumnIndex("areaname")));
                    chapter.setId(cursor.getInt(cursor.getColumnIndex("areacode")));

                    areas.add(chapter);
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {

        }

        if (db != null) {
            db.close();
        }

        areaListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        areaListView.setAdapter(new AreaAdapter(getActivity(), areas));
        areaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen areacode becomes the filter that loadChapters adds as area=.
                selectedAreaId = areas.get(position).getId();
                selectedAreaName = areas.get(position).getTitle();
                areaButton.setText(selectedAreaName);

                loadChapters(selectedAreaId);
                // loadChapters only refilled the shared list, so the adapter must be told to
                // redraw.
                adapter.notifyDataSetChanged();

                popup.dismiss();
            }
        });
    }

    /**
     * One title row per area; recycled rows keep their TextView in a ViewHolder tag, so
     * findViewById runs only when a row is first inflated.
     */
    public class AreaAdapter extends ArrayAdapter<Chapter> {
        public Activity activity;

        public AreaAdapter(Activity activity, List<Chapter> chapters) {
            super(activity, 0, chapters);
            this.activity = activity;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            if (convertView == null) {
                LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
                convertView = inflater.inflate(R.layout.item_area, null);

                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Chapter chapter = getItem(position);

            viewHolder.titleView.setText(chapter.getTitle());

            return convertView;
        }
    }

    /**
     * Holds a row's title view so recycled rows skip the lookup.
     */
    public static class ViewHolder {
        public TextView titleView;
    }
}
