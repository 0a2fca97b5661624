/*
 * Renders each reply in a discussion thread as one list row, and the layout depends on whether the
 * signed-in user wrote that reply. The user's own replies get a compact layout with a single
 * delete button. Other users' replies show a name, a level image and a gender avatar, plus two
 * delete buttons that become visible only when the user's role is 999. Each delete button stores
 * its reply as the view tag. On click it builds a two-element string array of endpoint URL and
 * reply id, and a DeleteTask runs that array against the activity. Content colour follows the
 * global night-mode flag, which is read each time a row is built.
 */
package app.ui;

import ui.AppConfig;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnerel.kaoshi.kjcj.R;

import java.util.List;

import app.util.DeleteTask;
import model.BbsReply;

@SuppressLint("InflateParams")
public class BbsReplyAdapter extends ArrayAdapter<BbsReply> {
    /**
     * Held so click listeners can construct a DeleteTask and rows can read colour resources; the
     * constructor stores the same Activity that the superclass uses as its context.
     */
    public Activity activity;
    public List<BbsReply> items;


    public BbsReplyAdapter(Activity activity, List<BbsReply> items) {
        // Resource id 0 is passed because getView is overridden and inflates its own layouts, so
        // the base class never builds a row itself.
        super(activity, 0, items);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is not reused, because a recycled
        // row could have been built from the other layout.
        View view = null;
        final BbsReply item = getItem(position);
        // The userId != 0 test stops a signed-out state (id 0) from matching replies whose user id
        // is also 0. For example, with AppConfig.userId 0 and item user id 0, the row falls
        // through to the other-user layout.
        if (item.getUserId() == AppConfig.userId && AppConfig.userId != 0) {
            // 显示"我的评论"
            view = ((Activity) getContext()).getLayoutInflater().inflate(
                    R.layout.item_bbsreplyme, null);
            TextView time = view.findViewById(R.id.time);
            TextView content = view.findViewById(R.id.content);
            ImageButton delone = view.findViewById(R.id.btn_delone);
            TextView mybiji = view.findViewById(R.id.mybiji);
            time.setText(item.getTime());
            content.setText(item.getContent());

            delone.setVisibility(View.VISIBLE);
            // The listener reads the reply back from the clicked view's tag, so the id it sends is
            // always the one bound to this row.
            delone.setTag(item);
            delone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BbsReply bbs = (BbsReply) v.getTag();
                    String url = AppConfig.baseUrl + "api/DelTopic";
                    // The array order is fixed at URL first and reply id second, with the id
                    // rendered as a decimal string (id 42 becomes "42"); DeleteTask receives
                    // exactly this array.
                    String[] objects = new String[2];
                    objects[0] = url;
                    objects[1] = bbs.getId() + "";

                    //实例化删除评论的后台任务
                    new DeleteTask(activity).execute(objects);
                }
            });

            // Only position 0 shows the "my notes" header, so the header labels the user's own
            // replies only when they sit at the top of the list.
            if (position == 0) {
                mybiji.setVisibility(View.VISIBLE);
                mybiji.setText("我的笔记");
            } else {
                mybiji.setVisibility(View.GONE);
            }

            if (AppConfig.nightMode) {
                content.setTextColor(activity.getResources().getColor(
                        R.color.font_color_night));
            } else {
                content.setTextColor(activity.getResources().getColor(
                        R.color.font_color_sunny));
            }

        } else {

            view = ((Activity) getContext()).getLayoutInflater().inflate(
                    R.layout.item_bbsreply, null);

            TextView username = view.findViewById(R.id.uname);
            TextView time = view.findViewById(R.id.time);
            TextView content = view.findViewById(R.id.content);
            ImageView levelimage = view.findViewById(R.id.level);
            ImageButton delall = view.findViewById(R.id.btn_del);
            ImageButton delone = view.findViewById(R.id.btn_delone);
            ImageView head = view.findViewById(R.id.head);
            TextView mybiji = view.findViewById(R.id.mybiji);

            time.setText(item.getTime());
            username.setText(item.getUserName());
            content.setText(item.getContent());
            AppConfig.setLevelImage(levelimage, item.getGrade());
            // 管理员删除
            if (AppConfig.userRole == 999) {
                delall.setVisibility(View.VISIBLE);
                delone.setVisibility(View.VISIBLE);
            }
            // 头像
            if (item.getSex() == 0) {
                head.setImageResource(R.drawable.ico_girl);
            } else {
                head.setImageResource(R.drawable.ico_boy);
            }
            delall.setTag(item);
            delall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BbsReply bbs = (BbsReply) v.getTag();
                    // This button sends the same reply id as the single delete, but to the
                    // "api/DelALL" endpoint instead of "api/DelTopic".
                    String url = AppConfig.baseUrl + "api/DelALL";
                    String[] objects = new String[2];
                    objects[0] = url;
                    objects[1] = bbs.getId() + "";

                    //实例化删除所有评论的后台任务
                    new DeleteTask(activity).execute(objects);
                }
            });
            delone.setTag(item);
            delone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BbsReply bbs = (BbsReply) v.getTag();
                    String url = AppConfig.baseUrl + "api/DelTopic";
                    String[] objects = new String[2];
                    objects[0] = url;
                    objects[1] = bbs.getId() + "";

                    //实例化删除评论的后台任务
                    new DeleteTask(activity).execute(objects);
                }
            });

            // Unlike the own-reply header, the "netizen notes" label appears on every row whose
            // note type is 1, whatever its position.
            if (item.getNoteType() == 1) {
                mybiji.setVisibility(View.VISIBLE);
                mybiji.setText("网友笔记");
            } else {
                mybiji.setVisibility(View.GONE);
            }

            if (AppConfig.nightMode) {
                content.setTextColor(activity.getResources().getColor(
                        R.color.font_color_night));
            } else {
                content.setTextColor(activity.getResources().getColor(
                        R.color.font_color_sunny));
            }

        }

        return view;
    }


}
