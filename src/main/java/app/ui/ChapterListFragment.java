/*
 * Builds the chapter list screen for the current subject. It reads a two-level tree of classes
 * from the question database into Chapter2 objects, shows them in an animated expandable list, and
 * wires the header buttons that start the practice, exam, search and unlock screens. onCreateView
 * does all loading and wiring in one pass, and the same chapters list is handed to ChapterAdapter,
 * so the expand state set by the group click listener is what getGroupView later reads. Progress
 * figures come from "donenum_" counters in the "myflag" preferences and are re-read on every bind.
 * When the database cannot be opened or yields no chapters, a dialog offers to delete the database
 * file and restart through reloadDatabase, restartHandler and restartApp.
 */
package app.ui;

import ui.AppConfig;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.kaoshi.kjcj.Page_Exam3;
import com.solnerel.kaoshi.kjcj.Page_ExamRecord3;
import com.solnerel.kaoshi.kjcj.Page_Qianghua3;
import com.solnerel.kaoshi.kjcj.Page_Search;
import com.solnerel.kaoshi.kjcj.Page_Topic;
import com.solnerel.kaoshi.kjcj.R;
import com.solnerel.pay.PayActivityV2;
import com.idunnololz.widgets.AnimatedExpandableListView;
import com.umeng.analytics.MobclickAgent;

import app.payment.PayConfig;
import model.Chapter2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

@SuppressLint("InflateParams")
public class ChapterListFragment extends Fragment {

	/**
	 * Stays null until onCreateView gets past the database check, and onResume relies on that null
	 * test.
	 */
	public ChapterAdapter adapter = null;

	public AnimatedExpandableListView chapterList;
	/**
	 * Holds the top-level chapters in sortid order. The same list object is passed to the adapter,
	 * so changes made here show up on its next bind.
	 */
	public List<Chapter2> chapters;
	public View rootView;

	/**
	 * Starts at 1 but is replaced by AppConfig.subjectId in onCreateView before any query uses it.
	 * It is the parent id of the top-level rows.
	 */
	public int fatherClassId = 1;

	@Override
	public void onPause() {
		super.onPause();
		// Ends the analytics page "ke1" that onResume starts. The two names must match for the
		// page time to be paired.
		MobclickAgent.onPageEnd("ke1"); // 统计页面
	}

	@Override
	public void onResume() {
		super.onResume();

		MobclickAgent.onPageStart("ke1"); // 统计页面

		// Rebinding re-reads the done counts from preferences, so rows show progress made on the
		// screens this fragment starts.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Gives press feedback for the header buttons. On ACTION_DOWN the view shrinks to 90% around
	 * its center over 200 ms, then one reversed repeat brings it back to full size.
	 */
	public View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// The view is cast to LinearLayout below, so this listener only suits the
				// LinearLayout header buttons it is attached to here.
				AnimationSet animationSet = new AnimationSet(true);
				ScaleAnimation animation = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f,
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				animation.setDuration(200);
				animation.setRepeatMode(ScaleAnimation.REVERSE);
				animation.setRepeatCount(1);
				animationSet.addAnimation(animation);
				((LinearLayout) v).startAnimation(animationSet);
			}
			// Returning false leaves the event unconsumed, so the click listeners set on the same
			// buttons still fire.
			return false;
		}
	};

	/**
	 * One holder type serves both row layouts. expandButton is filled only for group rows, and in
	 * child rows imageView holds the connector line instead of the expand icon.
	 */
	public static class ViewHolder {
		public TextView titleView;
		public TextView chapterNumsView;
		public ProgressBar progressBar;
		public ImageView imageView;
		public ImageButton expandButton;
	}

	// 重加载题库
	public void reloadDatabase() {
		// Runs on a worker thread started from the dialogs. It deletes the database file at
		// AppConfig.dataPath/databaseName, queues the toast 50 ms ahead, then restarts. Any exception,
		// including one from restartApp, is swallowed, so the toast may already be queued when the
		// restart fails.
		try {
			String path = AppConfig.dataPath + "/" + AppConfig.databaseName;
			File file = new File(path);
			// A missing file is not treated as an error; the method goes straight on to the toast
			// and the restart.
			if (file.exists()) {
				file.delete();
			}

			Message msg = new Message();
			msg.what = 1;
			// The toast goes through restartHandler because this method runs on a worker thread.
			// The handler shows it on the thread whose looper it is bound to.
			restartHandler.sendMessageDelayed(msg, 50);

			restartApp();
		} catch (Exception e) {
		}
	}

	/**
	 * A Handler built with no arguments binds to the looper of the thread that constructs the
	 * fragment. It acts on what == 1 only and ignores any other message.
	 */
	public Handler restartHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(getActivity(), "修复题库成功！正在重启应用...", Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	};

	private void restartApp() {
		// Finishes the host activity first, then starts the package's own launch intent with
		// FLAG_ACTIVITY_CLEAR_TOP, which brings up the app's entry activity again.
		getActivity().finish();

		Intent i = getActivity().getPackageManager()
				.getLaunchIntentForPackage(getActivity().getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	@Override
	public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
		this.rootView = paramLayoutInflater.inflate(R.layout.page_ke1, null);

		// The subject chosen in AppConfig decides which top-level classes are listed.
		fatherClassId = AppConfig.subjectId;
		chapters = new ArrayList<Chapter2>();
		SQLiteDatabase mySqliteDatabase = AppConfig.openDatabase(getActivity());
		if (mySqliteDatabase == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle("提示").setMessage("无法读取题库数据库，需要重新启动载入题库后才能继续使用！！！")
					.setPositiveButton("重启载入", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Reloading deletes a file and restarts the app, so it runs off the UI
							// thread; the dialog only starts the thread.
							new Thread(new Runnable() {

								@Override
								public void run() {
									reloadDatabase();
								}
							}).start();
						}
					}).setNegativeButton("取消", null).create().show();

			// This early return skips list and adapter setup, so adapter stays null. That is why
			// onResume checks it before notifying.
			return rootView;
		}
		Cursor localCursor2;
		// Any exception in the loading loop is swallowed. chapters keeps whatever rows were added
		// before the exception, and only a fully empty list triggers the reload dialog below.
		try {
			// The top-level query reads every class row whose fatherclassid is the subject id, in
			// ascending sortid order. For subject id 3 it reads "select * from class where
			// fatherclassid=3 order by sortid asc".
			localCursor2 = mySqliteDatabase
					.rawQuery("select * from class where fatherclassid=" + this.fatherClassId + " order by sortid asc", null);

			if (localCursor2.moveToFirst())
				do {
					Chapter2 localChapter = new Chapter2();
					localChapter.setTitle(localCursor2.getString(localCursor2.getColumnIndex("title")));// 设置章节名称..
					localChapter.setId(localCursor2.getInt(localCursor2.getColumnIndex("classid")));// 设置章节ID..
					localChapter.setNum(localCursor2.getInt(localCursor2.getColumnIndex("num")));// 设置章节包含的题数..

					// Only classes whose haschild is 1 get a second query. Others keep no child
					// list, and both getRealChildrenCount and getGroupView call getChildren().size().
					if (localCursor2.getInt(localCursor2.getColumnIndex("haschild")) == 1) {
						localChapter.setHasChildren(true);// 设置有下级目录..

						List<Chapter2> localList = new ArrayList<Chapter2>();
						// The second-level query uses the chapter's own classid as the parent, so
						// each chapter with children costs one extra query.
						Cursor localCursor1 = mySqliteDatabase
								.rawQuery("select * from class where fatherclassid=" + localChapter.getId() + " order by sortid asc", null);
						if (localCursor1.moveToFirst()) {
							do {
								Chapter2 localChapterTemp = new Chapter2();
								localChapterTemp.setTitle(localCursor1.getString(localCursor1.getColumnIndex("title")));// 设置子章节名称..
								localChapterTemp.setId(localCursor1.getInt(localCursor1.getColumnIndex("classid")));// 设置子章节ID..
								// Children with num 0 are dropped just below. That keeps the
								// percentage division in getRealChildView from ever having a zero
								// divisor.
								localChapterTemp.setNum(localCursor1.getInt(localCursor1.getColumnIndex("num")));// 设置子章节包含的题数..
								// 没有题目的子章节不显示
								if (localCursor1.getInt(localCursor1.getColumnIndex("num")) > 0)
									localList.add(localChapterTemp);
							} while (localCursor1.moveToNext());
						}
						// The child cursor is closed per chapter inside the loop, so at most one
						// child cursor is open at a time.
						localCursor1.close();
						localChapter.setChildren(localList);
					} else
						localChapter.setHasChildren(false);
					// Every chapter starts collapsed. The group click listener flips this flag in
					// step with the list.
					localChapter.setExpanded(false);
					this.chapters.add(localChapter);
				} while (localCursor2.moveToNext());
			if (localCursor2 != null)
				localCursor2.close();
		} catch (Exception e) {
		}

		// 没有读到章节数据时，需要重新载入题库..

		if (chapters.size() == 0) {
			// Unlike the open failure above, this path does not return. The list is still built,
			// empty but with its header, so the header buttons remain usable.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("提示").setMessage("检测到题库数据缺失，需要重新载入题库后才能继续使用！！！")
					.setPositiveButton("载入题库", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new Thread(new Runnable() {

								@Override
								public void run() {
									reloadDatabase();
								}
							}).start();
						}
					}).setNegativeButton("取消", null).create().show();
		}

		// The database is closed once both levels are read. Later lookups use only the Chapter2
		// objects.
		if (mySqliteDatabase != null)
			mySqliteDatabase.close();

		this.chapterList = ((AnimatedExpandableListView) this.rootView.findViewById(R.id.itemlist));
		this.chapterList.setSelector(new ColorDrawable(Color.TRANSPARENT));
		this.chapterList.setGroupIndicator(null);
		View localView = getActivity().getLayoutInflater().inflate(R.layout.header_ke1, null);
		// The header is added before setAdapter, which ListView requires on older platform
		// versions.
		this.chapterList.addHeaderView(localView);
		TextView localTextView = (TextView) localView.findViewById(R.id.allnum);

		// 显示具体科目的总题数
		for (int j = 0; j < AppConfig.subjectIds.length; j++) {
			// Finds the index of the current subject in subjectIds and shows the total at the same
			// index of subjectTotals. If no id matches, the header keeps its layout text.
			if (AppConfig.subjectId == AppConfig.subjectIds[j]) {
				localTextView.setText(AppConfig.subjectTotals[j]);
				break;
			}
		}

		this.adapter = new ChapterAdapter(getActivity());
		this.adapter.setChapters(this.chapters);
		this.chapterList.setAdapter(this.adapter);
		// Returning true consumes the click, so the list's own expand does not run and the
		// animated expand or collapse happens here instead. The Chapter2 flag is updated so a
		// recycled row redraws the right icon.
		this.chapterList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
				// Setting the icon directly on the clicked row changes it at once, before any
				// rebind.
				ImageView imageView = (ImageView) view.findViewById(R.id.img_expand);
				if (chapterList.isGroupExpanded(groupPosition)) {
					ChapterListFragment.this.chapters.get(groupPosition).setExpanded(false);
					chapterList.collapseGroupWithAnimation(groupPosition);
					imageView.setImageResource(R.drawable.ico_expand_open);
				} else {
					ChapterListFragment.this.chapters.get(groupPosition).setExpanded(true);
					chapterList.expandGroupWithAnimation(groupPosition);
					imageView.setImageResource(R.drawable.ico_expand_close);
				}
				return true;
			}
		});

		this.chapterList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Mode 2 opens practice for the tapped child. savetag is the title followed by the
				// id, the same string the adapter appends to "donenum_" when reading a done count;
				// title "X" with id 15 gives "X15".
				Intent localIntent = new Intent();
				localIntent.setClass(getActivity(), Page_Topic.class);
				Bundle localBundle = new Bundle();
				localBundle.putInt("mode", 2);// 章节练习
				localBundle.putInt("fatherclass", 1);
				localBundle.putInt("chapterid", ((Chapter2) chapters.get(groupPosition).getChildren().get(childPosition)).getId());
				localBundle.putString("name", ((Chapter2) chapters.get(groupPosition).getChildren().get(childPosition)).getTitle());
				localBundle.putString("savetag", ((Chapter2) chapters.get(groupPosition).getChildren().get(childPosition)).getTitle() + ((Chapter2) chapters.get(groupPosition).getChildren().get(childPosition)).getId());
				localIntent.putExtras(localBundle);
				startActivity(localIntent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);// 页面切换动画..
				return true;
			}
		});
		LinearLayout qianghuaButton = (LinearLayout) localView.findViewById(R.id.btn_qianghua);
		LinearLayout wrongButton = (LinearLayout) localView.findViewById(R.id.btn_mywrong);
		LinearLayout randomButton = (LinearLayout) localView.findViewById(R.id.btn_suiji);
		LinearLayout examButton = (LinearLayout) localView.findViewById(R.id.exam);

		wrongButton.setOnTouchListener(touchListener);
		randomButton.setOnTouchListener(touchListener);
		qianghuaButton.setOnTouchListener(touchListener);
		examButton.setOnTouchListener(touchListener);

		wrongButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramAnonymousView) {
				Intent localIntent = new Intent();
				localIntent.setClass(getActivity(), Page_Topic.class);
				Bundle localBundle = new Bundle();
				// Wrong-question practice passes mode -1 with a fixed chapterid of 21 and no
				// fatherclass.
				localBundle.putInt("mode", -1);
				localBundle.putInt("chapterid", 21);
				localBundle.putString("name", "错题练习");
				localIntent.putExtras(localBundle);
				startActivity(localIntent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);// 页面切换动画..
			}
		});

		randomButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramAnonymousView) {
				// Random practice sends mode 3 and no chapterid.
				Intent localIntent = new Intent();
				localIntent.setClass(getActivity(), Page_Topic.class);
				Bundle localBundle = new Bundle();
				localBundle.putInt("mode", 3);// 随机练习
				localBundle.putInt("fatherclass", 1);
				localBundle.putString("name", "随机练习");// 随机练习名称
				localIntent.putExtras(localBundle);
				startActivity(localIntent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);// 页面切换动画..
			}
		});

		qianghuaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramAnonymousView) {
				Intent localIntent = new Intent();
				// Opens the intensive-practice screen with no extras.
				localIntent.setClass(getActivity(), Page_Qianghua3.class);
				startActivity(localIntent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);// 页面切换动画..
			}
		});

		examButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramAnonymousView) {

				String title = "";
				String content = "";

				// The title and rules text depend on whether the current subject is the first or
				// second entry of subjectIds: 120 minutes for the first, 90 for the second. Any
				// other subject leaves both strings empty, and the popup still opens.
				if (AppConfig.subjectId == AppConfig.subjectIds[0]) {
					title = AppConfig.kemuNames[0];
					content = "<font color=#009946>考试总分：</font>100分<br><font color=#009946>及格分数：</font>60分<br><font color=#009946>考试时间：</font>120分钟";
				} else if (AppConfig.subjectId == AppConfig.subjectIds[1]) {
					title = AppConfig.kemuNames[1];
					content = "<font color=#009946>考试总分：</font>100分<br><font color=#009946>及格分数：</font>60分<br><font color=#009946>考试时间：</font>90分钟";
				}

				// The popup is centered on the activity's itemlist view, which only has to supply
				// a window to attach to.
				showExamPopup(getActivity(), getActivity().findViewById(R.id.itemlist), title,
						content);
			}
		});// 模拟考试弹出选择界面

		// 搜索功能..
		ImageButton imgSearch = (ImageButton) localView.findViewById(R.id.Button_search);
		imgSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The query is read from the text view inside rootView at click time, so it
				// reflects the current input.
				EditText et = (EditText) rootView.findViewById(R.id.text);
				String key = et.getText().toString();
				// Keys under two characters are rejected first. This also guarantees that
				// substring(0, 2) below has two characters to take.
				if (key.length() < 2) {
					Toast.makeText(getActivity(), "关键词长度要求两个字以上！", Toast.LENGTH_LONG).show();
				} else {
					// 搜索ID
					if (AppConfig.idSearchEnabled && isNumeric(key.substring(0, 2))) {
						// ID lookup is chosen when idSearchEnabled is set and the first two
						// characters pass isNumeric; "12ab" and "+3x" qualify, "a12" does not. The
						// whole key, not just the prefix, goes to Page_Topic with mode 9 and page
						// 0.
						Intent localIntent = new Intent();
						localIntent.setClass(getActivity(), Page_Topic.class);
						Bundle localBundle = new Bundle();
						localBundle.putInt("mode", 9);// 查找ID
						localBundle.putString("key", key);// 查询关键词
						localBundle.putString("name", "查找ID");// 章节名称
						localBundle.putInt("page", 0);// 第一页
						localIntent.putExtras(localBundle);
						startActivity(localIntent);
						getActivity().overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);// 页面切换动画..
					} else {
						// 搜索
						SharedPreferences flagSharedPreferences = getActivity().getSharedPreferences("myflag", Context.MODE_PRIVATE);
						// These are the same "myflag" preferences the adapter reads. payapp counts
						// as false when absent.
						boolean payapp = flagSharedPreferences.getBoolean("payapp", false);
						// Full search is open when the last decimal digit of adType is 0 or when
						// payapp is set. For example, adType 20 passes, and 21 falls through to
						// the VIP popup unless payapp is true.
						if (AppConfig.adType % 10 == 0 || payapp) {
							Intent localIntent = new Intent();
							localIntent.setClass(getActivity(), Page_Search.class);

							// Bundle传递数据,此处传递搜索关键词
							Bundle localBundle = new Bundle();
							localBundle.putString("key", key);
							localBundle.putInt("fatherclass", 1);

							localIntent.putExtras(localBundle);

							startActivity(localIntent);
							getActivity().overridePendingTransition(android.R.anim.fade_in,
									android.R.anim.fade_out);// 页面切换动画..
						} else {
							// 需要VIP权限才能使用
							showVipPopup(getActivity(), rootView.findViewById(R.id.itemlist),
									"需要开启VIP权限后才能使用搜索题库功能。<br>VIP开启后可以使用本app所有功能！<br><br><font color=#cb3725>"
											+ PayConfig.orderNote + "</font>");
						}
					}
				}
			}
		});

		return this.rootView;
	}

	/**
	 * Shows a full-screen, focusable popup with the given HTML text. Each button dismisses it, and
	 * the unlock button also starts PayActivityV2.
	 */
	public void showVipPopup(final Context ctx, View root, String text) {
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View pView = inflater.inflate(R.layout.popup_pay, null, false);
		final PopupWindow popupWindow = new PopupWindow(pView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		// Any touch reaching the popup's root view dismisses it. Returning false lets the touch
		// carry on to the view.
		pView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				popupWindow.dismiss();
				return false;
			}
		});
		popupWindow.setAnimationStyle(R.style.PopupAnimation_alpha);

		// Setting a background drawable lets a PopupWindow close on outside touches and on the
		// Back key on older platform versions.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation(root, Gravity.CENTER, 0, 0);

		// btnOk is relabeled as the cancel action and btnBack as the unlock action, so only the
		// labels set here say which is which.
		Button cancelButton = (Button) pView.findViewById(R.id.btnOk);
		cancelButton.setText("取消");
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		Button okButton = (Button) pView.findViewById(R.id.btnBack);
		okButton.setText("开启权限");
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent localIntent = new Intent();
				localIntent.setClass(getActivity(), PayActivityV2.class);
				startActivity(localIntent);
				popupWindow.dismiss();
			}
		});

		ImageView closeView = (ImageView) pView.findViewById(R.id.ivCancel);
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		TextView contentTextView = (TextView) pView.findViewById(R.id.content);
		// The text is parsed as HTML, so the caller's font tags and br breaks render as color and
		// line breaks.
		contentTextView.setText(Html.fromHtml(text));
	}

	// 判断是否是整型..
	public static boolean isNumeric(String str) {
		// Matches an optional leading + or - followed by zero or more digits. "12" and "-1" pass,
		// and so do "+" and an empty string. The pattern is compiled on every call.
		Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
		return pattern.matcher(str).matches();
	}

	/**
	 * Shows a wrap-content, focusable popup centered on root. The exam button dismisses it after
	 * starting the exam, while the record button leaves it open behind the records screen.
	 */
	public void showExamPopup(Context ctx, View root, String title, String text) {
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View pView = inflater.inflate(R.layout.popup_examselect, null, false);
		final PopupWindow popupWindow = new PopupWindow(pView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setAnimationStyle(R.style.PopupAnimation_menu);

		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation(root, Gravity.CENTER, 0, 0);

		Button examButton = (Button) pView.findViewById(R.id.exam);
		examButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent localIntent = new Intent();
				localIntent.setClass(getActivity(), Page_Exam3.class);
				Bundle localBundle = new Bundle();
				// Mode 1 is the only extra passed to Page_Exam3.
				localBundle.putInt("mode", 1);
				localIntent.putExtras(localBundle);
				startActivity(localIntent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);// 页面切换动画..
				popupWindow.dismiss();
			}
		});

		Button recordButton = (Button) pView.findViewById(R.id.record);
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent localIntent = new Intent();
				localIntent.setClass(getActivity(), Page_ExamRecord3.class);
				startActivity(localIntent);
				// The records screen slides in from the right instead of fading, and the popup is
				// not dismissed here.
				getActivity().overridePendingTransition(R.anim.popup_enter_right, R.anim.popup_exit_left);// 页面切换动画..
			}
		});

		ImageView closeView = (ImageView) pView.findViewById(R.id.ivCancel);
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		TextView contentTextView = (TextView) pView.findViewById(R.id.content);
		contentTextView.setText(Html.fromHtml(text));

		TextView titleTextView = (TextView) pView.findViewById(R.id.title);
		titleTextView.setText(Html.fromHtml(title));

		ImageView imgicon2 = (ImageView) pView.findViewById(R.id.imgs);
		imgicon2.setImageResource(R.drawable.kjj2);
	}

	/**
	 * Feeds the chapters list to AnimatedExpandableListView. Group and child counts and views come
	 * from the Chapter2 tree, and progress numbers are read from "myflag" on each bind.
	 */
	public class ChapterAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
		public List<Chapter2> chapters;
		public Context context;
		public LayoutInflater inflater;
		public SharedPreferences preferences;

		/**
		 * The context is kept for building intents from row buttons. The preferences handle is
		 * opened once and reused for every row.
		 */
		public ChapterAdapter(Context arg2) {
			this.inflater = LayoutInflater.from(arg2);
			this.context = arg2; // 获得Context,为以后增加Intent需要...
			this.preferences = arg2.getSharedPreferences("myflag", Context.MODE_PRIVATE);
		}

		@Override
		public Chapter2 getChild(int groupPosition, int childPosition) {
			return (Chapter2) this.chapters.get(groupPosition).getChildren().get(childPosition); // 子类，取其下级元素列表List<Object>中第几个..
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child ids are just the positions; getGroupId does the same for groups.
			return childPosition;
		}

		@Override
		public View getRealChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolder localViewHolder;

			final Chapter2 item = getChild(groupPosition, childPosition);

			if (convertView == null) {
				localViewHolder = new ViewHolder();
				convertView = this.inflater.inflate(R.layout.item_tree_sub, parent, false);// 下一级目录，用item_tree_sub.xml模板显示
				localViewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
				localViewHolder.chapterNumsView = (TextView) convertView.findViewById(R.id.chapternums);
				localViewHolder.imageView = (ImageView) convertView.findViewById(R.id.line);
				localViewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.my_progress);// 找到这个模板中的控件，并定义在ViewHolder中
				convertView.setTag(localViewHolder);
			} else
				localViewHolder = (ViewHolder) convertView.getTag();

			localViewHolder.titleView.setText(item.getTitle());

			// The key is "donenum_" plus title plus id, for example "donenum_X15". A missing key
			// counts as 0.
			int j = this.preferences.getInt("donenum_" + item.getTitle() + item.getId(), 0);	//获取已做题数
			String s = "<font color=#00a1e0>" + j + "</font>/" + item.getNum();
			localViewHolder.chapterNumsView.setText(Html.fromHtml(s));

			// Only the final child of its group gets the end-line image; every earlier child gets
			// the straight one.
			if (childPosition == this.chapters.get(groupPosition).getChildren().size() - 1)
				localViewHolder.imageView.setImageResource(R.drawable.line_end); // 最后一个普通的直线
			else
				localViewHolder.imageView.setImageResource(R.drawable.line_normal); //中间的直线

			// Integer math floors the percentage, so 7 done of 30 gives 700 / 30 = 23.
			localViewHolder.progressBar.setProgress(j * 100 / item.getNum());// 设置进度条
			return convertView;
		}

		@Override
		public int getRealChildrenCount(int paramInt) {
			return this.chapters.get(paramInt).getChildren().size(); // 子类，取其下级元素列表List<Object>个数..
		}

		@Override
		public Chapter2 getGroup(int groupPosition) {
			return this.chapters.get(groupPosition); // 取一级列表Element中第几个元素..
		}

		@Override
		public int getGroupCount() {
			return this.chapters.size(); // 小节数量..
		}

		@Override
		public long getGroupId(int paramInt) {
			return paramInt;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			ViewHolder localViewHolder;

			final Chapter2 item = getGroup(groupPosition);

			if (convertView == null) {
				localViewHolder = new ViewHolder();
				convertView = this.inflater.inflate(R.layout.item_tree_top, parent, false);// 上一级目录，用item_tree_top.xml模板显示
				localViewHolder.titleView = (TextView) convertView.findViewById(R.id.title);// 找到这个模板中的标题，并定义在ViewHolder中
				localViewHolder.chapterNumsView = (TextView) convertView.findViewById(R.id.chapternums);// 找到这个模板中的显示章节小题数量的控件，并定义在ViewHolder中
				localViewHolder.expandButton = (ImageButton) convertView.findViewById(R.id.doques);// 找到这个模板中的查看题目按钮
				localViewHolder.imageView = (ImageView) convertView.findViewById(R.id.img_expand);// 找到这个模板中的"+"形的展开按钮
				localViewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.my_progress);// 找到这个模板中的进度条控件，并定义在ViewHolder中
				convertView.setTag(localViewHolder);
			} else
				localViewHolder = (ViewHolder) convertView.getTag();

			localViewHolder.titleView.setText(item.getTitle()); // 标题

			int i = 0;
			for (int ii = 0; ii < item.getChildren().size(); ii++)
				i += this.preferences.getInt("donenum_" + ((Chapter2) item.getChildren().get(ii)).getTitle() + ((Chapter2) item.getChildren().get(ii)).getId(), 0);//累加各子章节的已做题数
			int j = this.preferences.getInt("donenum_" + item.getTitle() + item.getId(), 0);//本章节记录的已做题数
			if (j < i)
				j = i; // 两个取大

			String s = "<font color=#00a1e0>" + j + "</font>/" + item.getNum();
			localViewHolder.chapterNumsView.setText(Html.fromHtml(s));

			// Unlike the child rows, group rows have no num > 0 filter, so a group without
			// questions shows 0.
			localViewHolder.progressBar.setProgress(item.getNum() == 0 ? 0 : j * 100 / item.getNum());// 设置进度条

			// 展开时显示收起图标
			if (item.isExpanded())
				localViewHolder.imageView.setImageResource(R.drawable.ico_expand_close);
			else
				localViewHolder.imageView.setImageResource(R.drawable.ico_expand_open);

			
			// The listener is replaced on every bind, so a recycled row always opens its current
			// chapter. It uses mode 8 and the same title-plus-id savetag that child rows use.
			localViewHolder.expandButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View paramAnonymousView) {//"查看题目"按钮
					Intent localIntent = new Intent();
					localIntent.setClass(ChapterAdapter.this.context, Page_Topic.class);
					Bundle localBundle = new Bundle();
					localBundle.putInt("mode", 8);
					localBundle.putInt("fatherclass", 1);
					localBundle.putInt("chapterid", item.getId());
					localBundle.putString("name", item.getTitle());
					localBundle.putString("savetag", item.getTitle() + item.getId());
					localIntent.putExtras(localBundle);
					startActivity(localIntent);
					getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);// 页面切换动画..
				}
			});

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int paramInt1, int paramInt2) {
			// Every child row counts as selectable, so the list delivers taps to the child click
			// listener.
			return true;
		}

		public void setChapters(List<Chapter2> paramList) {
			// Stores the reference, not a copy, so the fragment and the adapter share one list.
			this.chapters = paramList;
		}

	}


}
