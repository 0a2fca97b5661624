/*
 * Lists chapters read from the app's SQLite database, optionally narrowed to one area, and opens
 * Page_Topic for the chapter the user taps. onCreateView takes the parent class id from AppConfig,
 * fills the shared chapters list through loadChapters, binds it to a ChapterAdapter and may show a
 * hint popup one second later. showAreaPopup reads the area table, and picking an area stores it
 * in static fields, refills the same list and refreshes the adapter. The static fields are shared
 * by every instance, so the chosen area outlives a recreated fragment. showPayPopup offers a way
 * to PayActivityV2 with caller-supplied HTML text.
 */
package app.ui;

import ui.AppConfig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.kaoshi.kjcj.Page_Topic;
import com.solnerel.kaoshi.kjcj.R;
import com.solnerel.pay.PayActivityV2;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import model.Chapter;

public class ChapterFragment extends Fragment {

    /**
     * Filled in place by loadChapters; the item click handler indexes it by row position, so it
     * must hold the rows in the order the adapter shows them.
     */
    public List<Chapter> chapters;

    /**
     * The constructor's 1 is overwritten from AppConfig in onCreateView before the first query, so
     * it only matters if loadChapters runs before a view exists.
     */
    public int fatherClassId;
    public View rootView;
    public int position;
    public String title;
    public String subtitle;
    public ChapterAdapter adapter = null;
    public ListView itemList;
    public Button areaButton;
    public SharedPreferences prefs;
    /**
     * -1 means no area filter and pairs with the default name below; being static, the choice is
     * shared by all instances of this fragment.
     */
    public static int selectedAreaId = -1;
    public static String selectedAreaName = "全国";
    /**
     * Every assignment in this class sets it to false, so once the screen pauses or the hint is
     * dismissed, the hint is not shown again in this process.
     */
    public static boolean showTint = true;
    /**
     * Stays 0 if the package lookup fails, which makes the preference key "opentint0".
     */
    public int versionCode = 0;

    public ChapterFragment() {
        fatherClassId = 1;
    }

    @Override
    public void onPause() {
        // Clearing this before a pause stops a pending delayed hint from opening over another
        // screen.
        showTint = false;
        super.onPause();
        MobclickAgent.onPageEnd("ke2");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("ke2");
        // The adapter is null until the first onCreateView; this refresh picks up any change made
        // to chapters while paused.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Replaces the contents of chapters with rows of zhenticlass that have the current
     * fatherClassId and mode=1, in sortid order. If the database cannot be opened it returns early
     * and the old rows stay; if the query fails, the swallowed exception leaves the list empty or
     * partly filled. For example, areacode 11 appends "and area=11", while -1 adds no area clause.
     */
    public void loadChapters(int areacode) {

        Cursor c;
        SQLiteDatabase mDb1 = AppConfig.openDatabase(getActivity());
        if (mDb1 == null) {
            Toast.makeText(getActivity(), "数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！", Toast.LENGTH_LONG).show();
            return;
        }
        // Cleared before the query, so a failure below never leaves stale rows mixed with new
        // ones.
        chapters.clear();
        try {
            if (areacode == -1)// 不限地区
            {
                c = mDb1.rawQuery(
                        "select * from zhenticlass where fatherclassid="
                                + fatherClassId + " and mode=1 order by sortid asc",
                        null);
            } else {
                c = mDb1.rawQuery(
                        "select * from zhenticlass where fatherclassid="
                                + fatherClassId + " and mode=1 and area="+areacode+" order by sortid asc",
                        null);
            }
            // An empty result makes moveToFirst return false, leaving the list empty.
            if (c.moveToFirst()) {
                do {
                    Chapter chapter = new Chapter();
                    // Column title becomes the title, classid the id and num the question count.
                    chapter.setTitle(c.getString(c.getColumnIndex("title")));
                    chapter.setId(c.getInt(c.getColumnIndex("classid")));
                    chapter.setQuestionCount(c.getInt(c.getColumnIndex("num")));
                    chapters.add(chapter);
                } while (c.moveToNext());
            }
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
        }
        // Each call opens and closes its own connection, so nothing stays open between loads.
        if (mDb1 != null) {
            mDb1.close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.page_ke3, null);

        // Read again on every view creation, so a changed AppConfig value takes effect the next
        // time the view is built.
        fatherClassId = AppConfig.fatherClassId;
        // Must exist before loadChapters, which calls clear() on it. A recreated view keeps the
        // list, because the kept adapter shows it.
        if (chapters == null)
            chapters = new ArrayList<>();

        // Loaded before the adapter is bound so the first layout already has rows.
        loadChapters(selectedAreaId);

        itemList = (ListView) rootView.findViewById(R.id.itemlist);
        itemList.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // The adapter is built once per fragment instance; if construction throws, it stays null,
        // the list gets no adapter, and the next onCreateView tries again.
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
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), Page_Topic.class);
                Bundle bundle = new Bundle();
                // The fatherclass extra is always 2, whatever fatherClassId is. The savetag joins
                // title and id, so a chapter titled "Ch1" with id 17 gives "Ch117".
                bundle.putInt("mode", 5);
                bundle.putInt("fatherclass", 2);
                bundle.putInt("chapterid", chapters.get(position).getId());
                bundle.putString("name", chapters.get(position).getTitle());
                bundle.putString("savetag", chapters.get(position).getTitle() + chapters.get(position).getId());
                intent.putExtras(bundle);
                startActivity(intent);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }

        });


        try {
            // A failed lookup leaves the previous versionCode in place.
            versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }

        // The hint popup is shown per app version until the user turns it off
        prefs = getActivity().getSharedPreferences("myflag", Context.MODE_PRIVATE);
        // The default of true shows the hint until the user chooses the button that writes false
        // for this version key; a new versionCode gives a new key, so the hint returns.
        if (prefs.getBoolean("opentint" + versionCode, true)) {
            // The runnable checks showTint when it runs, not when it is posted, so a pause or
            // dismissal within that second cancels it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (showTint) {
                        showTintPopup(getActivity(), rootView.findViewById(R.id.itemlist));
                    }
                }
            }, 1000);
        }
        return rootView;
    }

    /**
     * Caches the title view in the row's tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public TextView titleView;
    }

    /**
     * Reuses Chapter for area rows: the title holds the area name and the id holds the area code.
     */
    public class AreaAdapter extends ArrayAdapter<Chapter> {
        public AreaAdapter(Activity context, List<Chapter> itemList) {
            super(context, 0, itemList);
            this.activity = context;
        }

        public Activity activity;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            View view = convertView;
            // Inflates only when no recycled row is given; otherwise the holder comes from the
            // tag.
            if (view == null) {
                LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
                view = inflater.inflate(R.layout.item_area, null);
                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) view
                        .findViewById(R.id.title);
                view.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            Chapter chapter = getItem(position);
            String str = chapter.getTitle();
            viewHolder.titleView.setText(str);
            return view;
        }
    }


    /**
     * Opens a full-screen focusable popup with the HTML hint. Touching its root dismisses it and
     * returns false so the touch is not consumed. The ok button dismisses it for this run only;
     * the other button also stores false under the versioned key.
     */
    public void showTintPopup(Context mContext, View parent) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.popup_tint, null, false);
        final PopupWindow popup = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        popup.setAnimationStyle(R.style.PopupAnimation_alpha);
        popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
        popup.setBackgroundDrawable(new BitmapDrawable());
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popup.dismiss();
                showTint = false;
                return false;
            }
        });
        TextView txtTint = (TextView) view.findViewById(R.id.tint);
        String tint = "初级会计考试采用全国统一题库抽题机考。有一定的几率考到以往考题或高度相似题，<strong><font color=#BB2323>请着重复习真题！</font></strong><br><font color=#222222>示例学堂会在未来的日子里尽全力收集最多的真题。</font>";
        txtTint.setText(Html.fromHtml(tint));
        Button btnOnce = (Button) view.findViewById(R.id.btnOk);
        btnOnce.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popup.dismiss();
                showTint = false;
            }
        });
        Button btnAll = (Button) view.findViewById(R.id.btnAllOk);
        btnAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popup.dismiss();
                showTint = false;
                // commit writes synchronously, using the versionCode this instance read in
                // onCreateView.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("opentint" + versionCode, false);
                editor.commit();
            }
        });
    }

    /**
     * Shows contenttext as HTML in a full-screen popup. The cancel image, the relabelled ok button
     * and a touch on the root each dismiss it, while the other button starts PayActivityV2 and
     * then dismisses.
     */
    public void showPayPopup(Context mContext, View parent, String contenttext) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.popup_pay, null, false);
        final PopupWindow popup = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popup.dismiss();
                return false;
            }
        });
        popup.setAnimationStyle(R.style.PopupAnimation_alpha);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
        Button btnOnce = (Button) view.findViewById(R.id.btnOk);
        btnOnce.setText("取消");
        btnOnce.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        Button btnAll = (Button) view.findViewById(R.id.btnBack);
        btnAll.setText("开启权限");
        btnAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), PayActivityV2.class);
                startActivity(intent);
                popup.dismiss();
            }
        });
        ImageView ivCancel = (ImageView) view.findViewById(R.id.ivCancel);
        ivCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        TextView txtDesc = (TextView) view.findViewById(R.id.content);
        txtDesc.setText(Html.fromHtml(contenttext));
    }

    /**
     * Opens a drop-down below parent and fills it with areas read from the database each time. The
     * popup is shown before the database is opened, so if opening fails it stays visible with no
     * list adapter.
     */
    public void showAreaPopup(Context mContext, View parent) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.popup_arealist, null, false);
        final PopupWindow popup = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popup.setAnimationStyle(R.style.PopupAnimation_alpha);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAsDropDown(parent, 0, 0);
        // Returns true for every key, so all keys are consumed while the list has focus; only the
        // back key dismisses it.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_BACK) {
                    popup.dismiss();
                }
                return true;
            }
        });
        ListView arealist = (ListView) view.findViewById(R.id.arealist);

        Cursor c;
        SQLiteDatabase mDb1 = AppConfig.openDatabase(getActivity());
        if (mDb1 == null) {
            Toast.makeText(getActivity(), "数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！", Toast.LENGTH_LONG).show();
            return;
        }
        // Final so the click listener can read the same rows the adapter shows.
        final List<Chapter> list = new ArrayList<>();
        try {

            // Column areaname becomes the title and areacode the id, in id order.
            c = mDb1.rawQuery(
                    "select * from area2 order by id asc",
                    null);

            if (c.moveToFirst()) {
                do {
                    Chapter chapter = new Chapter();
                    chapter.setTitle(c.getString(c.getColumnIndex("areaname")));
                    chapter.setId(c.getInt(c.getColumnIndex("areacode")));
                    list.add(chapter);
                } while (c.moveToNext());
            }
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
        }
        if (mDb1 != null) {
            mDb1.close();
        }

        arealist.setSelector(new ColorDrawable(Color.TRANSPARENT));
        arealist.setAdapter(new AreaAdapter(getActivity(), list));
        arealist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stored statically before the reload so a later onCreateView uses the same
                // filter; loadChapters refills the list first, then notifyDataSetChanged redraws
                // it.
                selectedAreaId = list.get(position).getId();
                selectedAreaName = list.get(position).getTitle();
                areaButton.setText(selectedAreaName);
                loadChapters(selectedAreaId);
                adapter.notifyDataSetChanged();
                popup.dismiss();
            }
        });
    }

}
