/*
 * Binds forum reply rows: time, user name, content, level icon, an avatar chosen by sex, and a
 * content color for the night or day theme. When the user role is 999, two delete buttons are made
 * visible. Each button sends a DeleteTask with an API URL and the reply id: one URL removes all
 * replies under the topic, the other removes this reply. Row views are reused through a
 * ReplyViewHolder kept in each view's tag.
 */
package app.ui;

import ui.AppConfig;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.DeleteTask;

import com.solnerel.kaoshi.kjcj.R;

import model.BbsReply;

import java.util.List;

@SuppressLint("InflateParams")
public class ReplyAdapter extends ArrayAdapter<BbsReply> {
    public Activity activity;
    public List<BbsReply> replies;

    public ReplyAdapter(Activity activity, List<BbsReply> replies) {
        super(activity, 0, replies);
        this.activity = activity;
        // Keeps the same list the ArrayAdapter was built on, so both refer to one set of replies.
        this.replies = replies;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReplyViewHolder viewHolder;

        // Views are inflated and looked up only for new rows; recycled rows reuse the cached
        // holder.
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            convertView = inflater.inflate(R.layout.item_bbsreply, null);

            viewHolder = new ReplyViewHolder();
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.time);
            viewHolder.unameView = (TextView) convertView.findViewById(R.id.uname);
            viewHolder.contentView = (TextView) convertView.findViewById(R.id.content);
            viewHolder.levelView = (ImageView) convertView.findViewById(R.id.level);
            viewHolder.deleteButton = (ImageButton) convertView.findViewById(R.id.btn_del);
            viewHolder.deleteOneButton = (ImageButton) convertView.findViewById(R.id.btn_delone);
            viewHolder.headView = (ImageView) convertView.findViewById(R.id.head);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ReplyViewHolder) convertView.getTag();
        }

        BbsReply bbsReply = getItem(position);

        viewHolder.timeView.setText(bbsReply.getTime());
        viewHolder.unameView.setText(bbsReply.getUserName());
        viewHolder.contentView.setText(bbsReply.getContent());
        // AppConfig maps the reply's grade to the level image.
        AppConfig.setLevelImage(viewHolder.levelView, bbsReply.getGrade());

        // 管理模式下显示删除按钮
        if (AppConfig.userRole == 999) {
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
            viewHolder.deleteOneButton.setVisibility(View.VISIBLE);
        }

        // 用户性别为女  更换头像
        if (bbsReply.getSex() == 0) {
            viewHolder.headView.setImageResource(R.drawable.ico_girl);
        } else {
            viewHolder.headView.setImageResource(R.drawable.ico_boy);
        }

        // 管理模式，点击删除按钮时，删除当前主题下的所有评贴
        viewHolder.deleteButton.setTag(bbsReply);
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BbsReply reply = (BbsReply) v.getTag();

                // DeleteTask receives the endpoint URL first and the reply id second as text; for
                // example id 15 gives "15".
                String p[] = new String[2];
                p[0] = AppConfig.baseUrl + "api/DelALL";
                p[1] = reply.getId() + "";

                DeleteTask delTask = new DeleteTask(activity);
                delTask.execute(p);
            }
        });

        // 管理模式，点击删除按钮时，删除当前评贴
        viewHolder.deleteOneButton.setTag(bbsReply);
        viewHolder.deleteOneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BbsReply reply = (BbsReply) v.getTag();

                // Same shape as the delete-all request, but it targets the DelTopic endpoint.
                String p[] = new String[2];
                p[0] = AppConfig.baseUrl + "api/DelTopic";
                p[1] = reply.getId() + "";

                DeleteTask delTask = new DeleteTask(activity);
                delTask.execute(p);
            }
        });

        // The color is set on every bind, so recycled rows follow the current night-mode setting.
        if (AppConfig.nightMode) {
            viewHolder.contentView.setTextColor(activity.getResources().getColor(R.color.font_color_night));
        } else {
            viewHolder.contentView.setTextColor(activity.getResources().getColor(R.color.font_color_sunny));
        }

        return convertView;
    }

    public static class ReplyViewHolder {
        public TextView unameView;

        public TextView timeView;
        public TextView contentView;
        public ImageView levelView;
        public ImageButton deleteButton;
        public ImageButton deleteOneButton;
        public ImageView headView;
        public int flags;
    }
}
