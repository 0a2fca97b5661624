/*
 * Shows a two-level chapter outline for the category in AppConfig.dagangFatherId, taking the data
 * from a SharedPreferences cache or fetching it over HTTP. onCreateView builds the expandable list
 * and its adapter over the shared groups list. It then parses the cached JSON if the stored
 * version is at least AppConfig.dagangVersion, and fetches when the cache is stale or yields no
 * groups. The fetch runs on a background thread and posts either the body or an error to the
 * handler on the main thread. The handler hides the spinner, parses the body and writes it back to
 * the cache with the current version. Tapping a child row opens a detail activity with that
 * child's id, title and tag.
 */
package app.ui;

import ui.AppConfig;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnerel.kaoshi.kjcj.Page_Daganginfo;
import com.solnerel.kaoshi.kjcj.R;
import com.idunnololz.widgets.AnimatedExpandableListView;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import model.Chapter2;

@SuppressLint("InflateParams")
public class DagangFragment extends Fragment {

    public View rootView;
    public LinearLayout progressLayout;
    public AnimationDrawable progressAnimation;
    /**
     * Top-level category id: entries whose fid equals it become groups, and it also keys the cache
     * entries "dagang_<id>" and "DagangVersion_<id>". It is overwritten from AppConfig each time
     * the view is created.
     */
    public int fatherId = 1;// 分类效据ID

    public int pageIndex;
    public String titleFilter;

    public String tempTitle;

    public AnimatedExpandableListView groupListView;
    /**
     * Shared by reference with the adapter, so parseDagangJson clears and refills this same list
     * instead of replacing it; replacing the object would leave the adapter drawing the old list.
     */
    public List<Chapter2> groups = new ArrayList<Chapter2>();
    public DagangAdapter adapter = null; // 适配器

    /**
     * The handler switches on these what-codes, and the background runnable is the only sender
     * shown.
     */
    public final int msgSuccess = 264;
    public final int msgError = 265;


    private void loadDagangList() {
        // Views are looked up here because the handler later stops progressAnimation and hides
        // progressLayout. This method must therefore run after rootView is inflated and before any
        // message arrives, which holds because the thread starts last.
        progressLayout = rootView.findViewById(R.id.progress);
        View pb = rootView.findViewById(R.id.pb);
        pb.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
        // The cast requires the pb view's background to be an AnimationDrawable; any other
        // drawable throws here.
        progressAnimation = (AnimationDrawable) pb.getBackground();
        progressAnimation.start();

        new Thread(runnable).start();
    }

    /**
     * Runs off the main thread and touches no views; it only posts messages. fatherId is read when
     * the thread runs, not when loading starts.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            String resultData = null;
            try {
                URL url = new URL(AppConfig.baseUrl + "api/DagangList"
                        + "?appid=" + AppConfig.appId
                        + "&fatherid=" + fatherId);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setDoInput(true);
                // Both timeouts are 5000 ms; when one expires an exception is thrown, and the
                // catch below reports it as msgError.
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("GET");
                conn.setReadTimeout(5000);
                conn.connect();
                InputStream is = conn.getInputStream();
                StringBuffer stringBuffer = new StringBuffer();
                String str = "";
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is));
                // readLine strips line breaks, so the body is the lines joined without separators;
                // for JSON this only removes whitespace between tokens.
                while ((str = reader.readLine()) != null) {
                    stringBuffer.append(str);
                }
                reader.close();
                conn.disconnect();
                resultData = stringBuffer.toString();
                handler.sendMessage(handler.obtainMessage(msgSuccess,
                        resultData));
            } catch (Exception e) {
                // Any failure, such as a malformed URL, a timeout, or an HTTP error surfacing from
                // getInputStream, posts msgError; the handler ignores the message text.
                handler.sendMessage(handler.obtainMessage(msgError, "网络错误！"));
            }
        }
    };
    // 处理加载情况业务Handle
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case msgSuccess:// 成功加载
                        // 删除旋转图标
                        progressAnimation.stop();
                        progressLayout.setVisibility(View.GONE);

                        String dataString = (String) msg.obj;
                        // A null or empty body skips both parsing and caching, so the groups
                        // already shown stay on screen.
                        if (dataString != null && dataString.length() > 0) {
                            parseDagangJson(dataString);
                            // 写入SharedPreferences. The view's context still holds when the user
                            // has left the tab before the reply came.
                            SharedPreferences mySharedPreferences = rootView.getContext()
                                    .getSharedPreferences("dagangdata",
                                            Activity.MODE_PRIVATE);
                            SharedPreferences.Editor editor = mySharedPreferences
                                    .edit();
                            // The body is cached even when parsing fails, because parseDagangJson
                            // swallows its own exceptions; the next launch would then parse the
                            // same cached text again.
                            editor.putString("dagang_" + fatherId, dataString);
                            editor.putInt("DagangVersion_" + fatherId,
                                    AppConfig.dagangVersion);
                            // commit writes synchronously on the main thread and returns only
                            // after the entry is stored.
                            editor.commit();
                        }
                        break;

                    case msgError:// 当加载数据时发生错误
                        progressAnimation.stop();
                        progressLayout.setVisibility(View.GONE);
                        break;

                    default:
                        break;
                }

            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics page started under the same name "ke1" in onResume; the two calls
        // must stay paired.
        MobclickAgent.onPageEnd("ke1");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("ke1");
        // Redrawing on return makes group rows re-read their done counts from the "myflag"
        // preferences, which may have changed in another screen.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    // 解析Json
    private void parseDagangJson(String json) {

        try {
            // Expects a JSON array of objects with title, cid, fid and tag. A missing key or a
            // non-integer value throws before groups.clear runs, so the previously shown groups
            // survive a bad payload.
            JSONArray array = new JSONArray(json);
            List<Chapter2> tmpList = new ArrayList<Chapter2>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Chapter2 chapter = new Chapter2();
                // 去掉标题中的"[2017]"
                chapter.setTitle(obj.getString("title").replace("[2017]", ""));
                chapter.setId(obj.getInt("cid"));
                chapter.setFatherId(obj.getInt("fid"));
                chapter.setTag(obj.getInt("tag"));
                chapter.setExpanded(false);
                chapter.setHasChildren(false);
                tmpList.add(chapter);
            }
            // 添加父目录列表
            groups.clear();
            for (int i = 0; i < tmpList.size(); i++) {
                if (tmpList.get(i).getFatherId() == fatherId) { // parentid
                    groups.add(tmpList.get(i));
                }
            }
            // 根据父目录添加子目录
            for (int i = 0; i < groups.size(); i++) {
                List<Chapter2> tmpSub = new ArrayList<Chapter2>();
                for (int j = 0; j < tmpList.size(); j++) {
                    if (tmpList.get(j).getFatherId() == groups.get(i).getId()) { // parentid
                        tmpSub.add(tmpList.get(j));
                    }
                }
                groups.get(i).setChildren(tmpSub);
                // Every group is flagged as having children and gets a list, possibly empty, which
                // getRealChildrenCount and getChild rely on.
                groups.get(i).setHasChildren(true);
            }

            // The adapter is created in onCreateView before any parse call, and the handler only
            // receives data after a fetch that onCreateView starts.
            adapter.notifyDataSetChanged();

        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.page_ke4, null);
        // The category is taken from the global each time the view is built, so the cache keys and
        // the request follow the current AppConfig value.
        fatherId = AppConfig.dagangFatherId;
        groupListView = rootView.findViewById(R.id.itemlist);
        // The default selector and group indicator are hidden because group rows draw their own
        // img_expand icon.
        groupListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        groupListView.setGroupIndicator(null);

        // A newly built list view starts with every group collapsed, so the model flags are reset
        // to match; otherwise getGroupView would show the wrong icon.
        for (Chapter2 group : groups) {
            group.setExpanded(false);
        }

        adapter = new DagangAdapter(getActivity());
        adapter.setGroups(groups);
        groupListView.setAdapter(adapter);

        // Returning true consumes the click so the default expansion does not run. The animated
        // expand or collapse happens here instead, and the model flag is updated so that recycled
        // group rows redraw the right icon.
        groupListView.setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {

                ImageView imgexp = v.findViewById(R.id.img_expand);

                if (groupListView.isGroupExpanded(groupPosition)) {
                    groups.get(groupPosition).setExpanded(false);
                    groupListView.collapseGroupWithAnimation(groupPosition);
                    imgexp.setImageResource(R.drawable.ico_expand_open);

                } else {
                    groups.get(groupPosition).setExpanded(true);
                    groupListView.expandGroupWithAnimation(groupPosition);
                    imgexp.setImageResource(R.drawable.ico_expand_close);
                }

                return true;// true 不显示下层列表项
            }
        });

        groupListView.setOnChildClickListener(new OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // The detail screen receives the tapped child's cid as "classid", along with its
                // title and tag.
                Intent intent = new Intent();
                intent.setClass(getActivity(), Page_Daganginfo.class);
                Bundle bundle = new Bundle();
                bundle.putInt("classid", ((Chapter2) groups.get(groupPosition).getChildren()
                        .get(childPosition)).getId());
                bundle.putString("title", ((Chapter2) groups.get(groupPosition).getChildren()
                        .get(childPosition)).getTitle());
                bundle.putInt("tag", ((Chapter2) groups.get(groupPosition).getChildren()
                        .get(childPosition)).getTag());

                intent.putExtras(bundle);
                startActivity(intent);
                getActivity().overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
                return true;
            }
        });

        SharedPreferences mySharedPreferences = getActivity()
                .getSharedPreferences("dagangdata", Activity.MODE_PRIVATE);
        // When nothing was ever cached the version defaults to 0, so any positive current version
        // forces a fetch. For example, stored 3 with current 4 fetches, while stored 4 uses the
        // cache.
        int version = mySharedPreferences.getInt("DagangVersion_" + fatherId, 0);

        if (version >= AppConfig.dagangVersion) {// 缓存版本不低于当前版本
            String jsonData = mySharedPreferences
                    .getString("dagang_" + fatherId, null);
            // Cached strings of 20 characters or fewer are not parsed; they are handled the same
            // as an absent cache.
            if (jsonData != null && jsonData.length() > 20) {
                parseDagangJson(jsonData);
            }
            // If the cache produced no groups, a fetch runs even though the cached version was
            // current.
            if (groups.size() == 0) {
                loadDagangList();
            }
        } else {
            loadDagangList();
        }

        return rootView;
    }


    /**
     * Shared by both row kinds; in child rows expandIcon holds the connector-line image rather
     * than an expand icon.
     */
    public static class DagangViewHolder {
        public TextView titleView;
        public ImageView expandIcon;
    }

    /**
     * Exposes the groups list with each Chapter2's children as the second level. setGroups must be
     * called before the adapter is attached, because every count and lookup reads that field.
     */
    public class DagangAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

        public Context context;
        public LayoutInflater inflater;
        public SharedPreferences prefs;
        public List<Chapter2> groups;

        public DagangAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
            // Preferences file "myflag" supplies the per-chapter done counts that getGroupView
            // reads.
            prefs = context
                    .getSharedPreferences("myflag", Activity.MODE_PRIVATE);
        }

        public void setGroups(List<Chapter2> groups) {
            this.groups = groups;
        }

        @Override
        public Chapter2 getChild(int groupPosition, int childPosition) {
            return (Chapter2) groups.get(groupPosition).getChildren().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            // Relies on every group having a children list, which parseDagangJson always sets.
            return groups.get(groupPosition).getChildren().size();
        }

        @Override
        public Chapter2 getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            DagangViewHolder holder;
            Chapter2 item = getGroup(groupPosition);

            if (convertView == null) {
                holder = new DagangViewHolder();
                convertView = inflater.inflate(R.layout.item_dagang_top, parent,
                        false);
                holder.titleView = convertView.findViewById(R.id.title);
                holder.expandIcon = convertView.findViewById(R.id.img_expand);
                convertView.setTag(holder);
            } else {
                holder = (DagangViewHolder) convertView.getTag();
            }
            holder.titleView.setText(item.getTitle());
            // 获取父目录的做题情况
            int parentDone = prefs.getInt("donenum_" + item.getTitle() + item.getId(), 0);
            String parentState = "";
            if (parentDone == item.getTag()) {
                parentState = "<font color=#009946>" + parentDone
                        + "</font>/" + item.getTag();
            } else {
                parentState = "<font color=#d4543a>" + parentDone
                        + "</font>/" + item.getTag();
            }

            // The icon follows the model's expanded flag rather than the isExpanded argument,
            // because clicks update that flag as they expand or collapse.
            if (item.isExpanded()) {
                holder.expandIcon.setImageResource(R.drawable.ico_expand_close);
            } else {
                holder.expandIcon.setImageResource(R.drawable.ico_expand_open);
            }

            return convertView;
        }

        @Override
        public View getRealChildView(int groupPosition, int childPosition,
                                     boolean isLastChild, View convertView, ViewGroup parent) {
            DagangViewHolder holder;
            Chapter2 item = getChild(groupPosition, childPosition);
            if (convertView == null) {
                holder = new DagangViewHolder();
                convertView = inflater.inflate(R.layout.item_dagang_sub, parent,
                        false);
                holder.titleView = convertView.findViewById(R.id.title);
                holder.expandIcon = convertView.findViewById(R.id.line);
                convertView.setTag(holder);
            } else {
                holder = (DagangViewHolder) convertView.getTag();
            }
            holder.titleView.setText(item.getTitle());
            // 如果是最后一项
            if (childPosition == groups.get(groupPosition).getChildren().size() - 1) {
                holder.expandIcon.setImageResource(R.drawable.line_end);
            } else {
                holder.expandIcon.setImageResource(R.drawable.line_normal);
            }

            return convertView;
        }

    }

}
