/*
 * Shows a swipeable set of exam questions read from the local SQLite database, with one fragment
 * per question and a toolbar for previous/next, answer display, favourites, a question grid, night
 * mode, font size and a collapsible shared stem. onCreate reads the intent extras and picks the
 * table and free limit. It then starts a worker thread that fills the questions list with a query
 * chosen by mode and posts MSG_LOAD_PAGE or MSG_NO_QUESTIONS to the main-thread handler, which
 * builds the ViewPager at the start page. Each page change saves the position under "pagenow_"
 * plus saveTag and refreshes the counter, favourite icon and stem. Message 1 counts answered rows
 * and shows the VIP popup once freeLimit is reached. releaseResources closes the database and
 * stores the done count, but only after loading has finished.
 */
package com.solnerel.kaoshi.kjcj;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.data.JNIUtils;
import com.solnerel.pay.PayActivityV2;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import model.AnswerFormatter;
import model.Question;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import app.payment.IdEncoder;
import app.payment.PayConfig;
import ui.AppConfig;
import app.ui.ExamItemAdapter2;
import app.ui.QuestionFragment2;

/**
 * The worker thread writes questions, questionCount and pageNumber before posting its message; the
 * handler builds the pager only after that message arrives.
 */
@SuppressLint("InflateParams")
public class Page_Topic extends FragmentActivity {

	/**
	 * Started in onCreate and stopped by the handler when either loader message arrives.
	 */
	public AnimationDrawable loadingAnimation;
	public LinearLayout progressLayout;

	/**
	 * Stays null until initViewPager runs, so the answer, night and font handlers check
	 * pagerAdapter before using it.
	 */
	public ViewPager viewPager;
	public QuestionPagerAdapter pagerAdapter;
	public SQLiteDatabase database;
	/**
	 * Filled by the worker thread, then handed to the application and indexed by pager position;
	 * releaseResources clears it and sets it to null.
	 */
	public List<Question> questions;
	/**
	 * Source of the pager's getCount and the "n/total" counter; it is set once, from the list
	 * size, after loading.
	 */
	public int questionCount = 0;
	/**
	 * Updated by onPageSelected; the favourite, answer and navigation buttons act on the question
	 * at this index.
	 */
	public int currentIndex = 0;
	public int interval = 3;
	/**
	 * Start page. It comes from the "page" extra, most modes replace it with the saved "pagenow_"
	 * value, and it falls back to 0 when it is past the last question.
	 */
	public int pageNumber;

	public String title;
	/**
	 * In mode 9 a comma-separated list of quesid values; in mode 6 the text searched for in the
	 * explan column.
	 */
	public String key;
	public TextView tv_pages;
	public ImageButton btn_scale;

	/**
	 * Picks the query. Most branches test mode % 100, so 112 and 12 run the same query, while the
	 * numbering and page-restore checks use the raw value.
	 */
	public int mode;
	/**
	 * Its meaning depends on mode: chapter for modes 2 and 5, fatherid for mode 8, row limit for
	 * mode 6, and page number for the paged modes.
	 */
	public int chapterId;
	/**
	 * Answered-row count saved when the VIP popup was last shown; the answer button compares it
	 * against freeLimit.
	 */
	public int payFlagCount;

	/**
	 * Passed to every fragment the adapter creates; the answer button toggles it, and mode 9
	 * starts with it set.
	 */
	public boolean showAnswer = false;
	/** Set when the loader's message arrives; until then the loader uses the database and the list. */
	public boolean loaded = false;
	/**
	 * One of exam, zhenti or zhentimoni, chosen from the "fatherclass" extra; it also prefixes the
	 * "payflag" preference key.
	 */
	public String tableName = "exam";

	/**
	 * Renders the shared stem of linked questions; item is its container and is hidden for
	 * questions whose linkId is -1.
	 */
	public WebView webView = null;
	public RelativeLayout item;

	/**
	 * Suffix of the "pagenow_" and "donenum_" preference keys, so each question set keeps its own
	 * position and done count.
	 */
	public String saveTag;
	/**
	 * Number of answered rows in the table allowed before message 1 shows the VIP popup: 150, 50
	 * or 80 by table.
	 */
	public int freeLimit = 10;

	/**
	 * Last stem HTML loaded; while it is empty, applyTheme has nothing to redraw.
	 */
	public String htmlContent = "";

	public AnswerFormatter helper = new AnswerFormatter();

	public Bundle extras;
	public Handler handler;

	/**
	 * Message codes for the handler; code 1, sent by sendLoadMessage, is the separate pay check
	 * before moving on.
	 */
	public final int MSG_LOAD_PAGE = 262;
	public final int MSG_NO_QUESTIONS = 263;
	public final int MSG_RELOAD = 264;

	/**
	 * 窗体首次启动函数
	 */
	@SuppressLint({ "HandlerLeak", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_topic3); // 加载内容页面布局视图
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// On API 26 and up the real display size is used. A 1080x2160 screen gives 2.0 and gets
		// the banner status-bar colour; 1080x1920 gives about 1.78 and keeps the default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			DisplayMetrics dm = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			double aspectRatio = (float) height / width;
			if (aspectRatio > 1.8 || aspectRatio < 0.55) {
				AppConfig.setStatusBarColor(this, R.color.topbanner);
			}
		}

		// webView is still null here, so applyTheme only recolours the bars and skips reloading
		// the stem.
		applyTheme(AppConfig.nightMode);

		// Only when vipPlanList equals vipPlanListAlt are the subject id and price list reloaded
		// from "myflag" and the screen metrics recomputed. Width takes the shorter side and height
		// the longer, so both hold in either orientation.
		if (PayConfig.vipPlanList.equals(PayConfig.vipPlanListAlt)) {
			SharedPreferences settings = getSharedPreferences("myflag", MODE_PRIVATE);
			AppConfig.subjectId = settings.getInt("OursKemuID", AppConfig.subjectId);
			PayConfig.vipPlanList = settings.getString("priceinfo", PayConfig.vipPlanList);

			DisplayMetrics dm = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			AppConfig.screenWidth = Math.min(dm.heightPixels, dm.widthPixels);
			AppConfig.screenHeight = Math.max(dm.heightPixels, dm.widthPixels);
			AppConfig.density = dm.density;
		}

		// Without a database the activity shows a toast and closes; the return skips all view,
		// thread and button setup.
		database = AppConfig.openDatabase(this);
		if (database == null) {
			Toast.makeText(
					this,
					"数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		item = (RelativeLayout) findViewById(R.id.item); // 题干
		webView = (WebView) this.findViewById(R.id.topquestion);
		webView.getSettings().setDefaultTextEncodingName("utf-8");

		// TEXT_AUTOSIZING exists from KitKat on; older versions use NORMAL layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.getSettings().setLayoutAlgorithm(
					WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		} else {
			webView.getSettings().setLayoutAlgorithm(
					WebSettings.LayoutAlgorithm.NORMAL);
		}

		progressLayout = (LinearLayout) findViewById(R.id.progress);
		// The layout must give pb an AnimationDrawable background, or the cast throws.
		View loadingView = findViewById(R.id.pb);
		loadingView.setVisibility(View.VISIBLE);
		loadingAnimation = (AnimationDrawable) loadingView.getBackground();
		loadingAnimation.start();

		tv_pages = (TextView) findViewById(R.id.pages);

		// 获取意图传递的参数
		Intent intent = getIntent();
		// The activity needs extras: getExtras is read without a null check. Defaults are mode 1,
		// chapterid 0, fatherclass 0 and page 0.
		extras = intent.getExtras();
		mode = extras.getInt("mode", 1);
		chapterId = extras.getInt("chapterid", 0);
		int fatherClassId = extras.getInt("fatherclass", 0);
		title = extras.getString("name");
		key = extras.getString("key");
		pageNumber = extras.getInt("page", 0);
		saveTag = extras.getString("savetag");

		TextView tvf = (TextView) this.findViewById(R.id.fenlei_name);
		tvf.setText(title);

		// fatherclass 1 selects exam with limit 150, 2 selects zhenti with limit 50, and any other
		// value, including the default 0, selects zhentimoni with limit 80.
		if (fatherClassId == 1) {
			tableName = "exam";
			freeLimit = 150;
		} else if (fatherClassId == 2) {
			tableName = "zhenti";
			freeLimit = 50;
		} else {
			tableName = "zhentimoni";
			freeLimit = 80;
		}
		// Runs before payFlagCount is read and may clear the "payapp" flag that later pay checks
		// read.
		checkPayExpiry();
		// Stored in the activity's own preferences (getPreferences), not in the shared "myflag"
		// file.
		payFlagCount = getPreferences(MODE_PRIVATE).getInt(tableName + "payflag",
				0);

		questions = new ArrayList<Question>();
		// 初始化Hanlder，用于接受内部线程传递的信息
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					@SuppressWarnings("deprecation")
					SharedPreferences settings = Page_Topic.this
							.getSharedPreferences("myflag", 0);
					// 判断是否需要打赏
					Boolean bPayFlag = settings.getBoolean("payapp", false);
					// A paid user, or an adType whose last digit is 0 (for example 20), moves on
					// with no count; 21 goes on to the check.
					if (AppConfig.adType % 10 == 0 || bPayFlag) {
						goNextPage();
						return;
					}
					Cursor cursor = null;
					int count = 0;
					try {
						// Counts every row of the current table with an answer recorded, not just
						// the loaded questions; a query failure counts as 0 and lets the user move
						// on.
						cursor = getDb().rawQuery(
								"select id from " + tableName
										+ " where myanswer<>-1", null);
						count = cursor.getCount();
					} catch (Exception ee) {
						count = 0;
					} finally {
						if (cursor != null)
							cursor.close();
					}
					// With limit 150, 149 answered rows still advance; 150 shows the popup.
					if (count < freeLimit) {
						goNextPage();
						return;
					}

					// The popup's continue button still calls goNextPage, so the popup informs but
					// does not block.
					showPayPopup(
							Page_Topic.this,
							findViewById(R.id.topbanner),
							"本栏您已经做超过" + freeLimit
									+ "道题，继续做题查看答案解析需要开通VIP权限.<br>"
									+ "开启权限后将解除所有限制！<br><br>" + "<font color=#cb3725>"
									+ PayConfig.orderNote + "</font>");
					// Saving the count lets the answer button, in later sessions too, gate the
					// explanation once it exceeds freeLimit.
					payFlagCount = count;

					SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE)
							.edit();
					editor.putInt(tableName + "payflag", payFlagCount);
					editor.commit();
					break;
				case MSG_LOAD_PAGE:
					// Set before the finishing check so releaseResources, which waits on this
					// flag, can now close the database and save progress.
					loaded = true;
					// Left while loading: releaseResources left this to the message.
					if (isFinishing()) {
						releaseResources();
						break;
					}
					loadingAnimation.stop();
					progressLayout.setVisibility(View.GONE);
					int pno = msg.arg1;
					// arg1 is the page chosen by the worker thread, which has already clamped it
					// into range.
					if (pno >= 0 && pno < getQuestionCount()) {
						initViewPager(pno);
					}
					break;
				case MSG_NO_QUESTIONS:
					loaded = true;
					if (isFinishing()) {
						releaseResources();
						break;
					}
					loadingAnimation.stop();
					progressLayout.setVisibility(View.GONE);
					new AlertDialog.Builder(Page_Topic.this)
							.setTitle("提示")
							.setMessage("本版块没有题目！")
							.setPositiveButton("退出",
									new DialogInterface.OnClickListener() {
										// Only the dialog's exit button closes the activity;
										// loaded is already true, so cleanup runs in full.
										public void onClick(
												DialogInterface arg0, int arg1) {
											// 用户单击错误对话框退出按钮后，关闭当前窗口，返回上一级目录
											releaseResources();
										}
									}).create().show();
					break;
				case MSG_RELOAD:
					// Sent 200 ms after a stem load so the web view renders the new page again.
					webView.reload(); // 手动刷新
					break;
				}
			}
		};

		// 创建线程用于读取题目
		new Thread(new Runnable() {

			@SuppressLint("DefaultLocale")
			public void run() {
				String sql = "";

				// These four modes read all three tables; every other mode reads only tableName.
				if (mode == -1
						|| mode==7
                        || mode == 9
						|| mode == 30) {
					if (mode == 9){
						// Mode 9 binds one "?" per key entry. Key "12, 40" gives arr {"12","40"}
						// after trimming and cid "?,?".
						String[] tables={"exam","zhenti","zhentimoni"};
						String[] arr=key.split(",");
						String cid="";
						for (int i=0;i<arr.length;i++){
							arr[i]=arr[i].trim();
							if (i==0)
								cid+="?";
							else
								cid+=",?";
						}
						showAnswer = true;
						// jj keeps counting across the three tables, so numbers run on from one
						// table to the next.
						int jj=0;
						for (int j=0;j<tables.length;j++) {
							Cursor cur=null;
							try {
								// A failing table is skipped quietly; rows already added, and
								// later tables, are kept.
								cur=getDb().rawQuery("select * from "+tables[j] +" where quesid in(" + cid + ")  order by id asc",arr);
								if (cur.moveToFirst()){
									for(;;) {
										jj += 1;
										Question question = new Question();
										question.setId(cur.getInt(cur.getColumnIndex("id")));
										question.setNumber(jj);
										question.setMode(cur.getInt(cur.getColumnIndex("mode")));
										question.setModeName(cur.getString(cur.getColumnIndex("modename")));
										question.setTopQuestion(cur.getString(cur.getColumnIndex("topquestion")));
										question.setQuestion(cur.getString(cur.getColumnIndex("question")));
										question.setAnswer(cur.getInt(cur.getColumnIndex("answer")));
										question.setChapter(cur.getInt(cur.getColumnIndex("zhangjie")));
										question.setExplanation(cur.getString(cur.getColumnIndex("explan")));
										question.setQuesId(cur.getInt(cur.getColumnIndex("quesid")));

										// Null option columns become empty strings so the
										// replaceAll calls below always have text.
										String qa = cur.getString(cur.getColumnIndex("qa")) == null ? "" : cur.getString(cur.getColumnIndex("qa"));
										String qb = cur.getString(cur.getColumnIndex("qb")) == null ? "" : cur.getString(cur.getColumnIndex("qb"));
										String qc = cur.getString(cur.getColumnIndex("qc")) == null ? "" : cur.getString(cur.getColumnIndex("qc"));
										String qd = cur.getString(cur.getColumnIndex("qd")) == null ? "" : cur.getString(cur.getColumnIndex("qd"));
										String qe = cur.getString(cur.getColumnIndex("qe")) == null ? "" : cur.getString(cur.getColumnIndex("qe"));

										// Each opening or closing p tag, with any attributes,
										// becomes <br>: "<p class=x>A</p>" turns into "<br>A<br>".
										String optionA = qa.replaceAll("</?p[^>]*>", "<br>");
										String optionB = qb.replaceAll("</?p[^>]*>", "<br>");
										String optionC = qc.replaceAll("</?p[^>]*>", "<br>");
										String optionD = qd.replaceAll("</?p[^>]*>", "<br>");
										String optionE = qe.replaceAll("</?p[^>]*>", "<br>");

										question.setOptionA(optionA);
										question.setOptionB(optionB);
										question.setOptionC(optionC);
										question.setOptionD(optionD);
										question.setOptionE(optionE);

										question.setMyAnswer(cur.getInt(cur.getColumnIndex("myanswer")));
										question.setFav(cur.getInt(cur.getColumnIndex("fav")));
										question.setLinkId(cur.getInt(cur.getColumnIndex("linkid")));
										question.score = 0;
										question.locked = false;

										question.tableName = tables[j];
										// A row whose answer is above 10 and whose mode is below 3
										// is shown as multiple choice: answer 12 with mode 1
										// becomes mode 3.
										if ((cur.getInt(cur.getColumnIndex("answer")) > 10
												&& cur.getInt(cur.getColumnIndex("mode")) < 3)) {
											question.setMode(3);
											question.setModeName("多项选择题");
										}
										questions.add(question);
										if (!cur.moveToNext())
											break;
									}
								}
							}catch (Exception ee){}
							finally {
								if (cur!=null) cur.close();
							}
						}
					}else {
						String[] tables = {"exam", "zhenti", "zhentimoni"};
						// Here mode is exactly -1, 7 or 30, and Java keeps the sign, so -1 % 100
						// is -1 and matches the first branch.
						String swhere = "answer<>myanswer AND  myanswer<>-1";
						if (mode % 100 == -1)
							swhere = "answer<>myanswer AND myanswer<>-1";
						else if (mode % 100 == 7)
							swhere = "fav=1";
						else if (mode % 100 == 30)
							swhere = "exe=99";

						// Holds quesid values as strings so a question found in more than one
						// table is added only once, from the first table in order.
						List<String> li = new ArrayList<String>(); //防止重复
						int j = 0;
						Cursor cur = null;
						for (int i = 0; i < tables.length; i++) {
							try {
								// Every table is filtered to the current subject's bankid.
								cur = getDb().rawQuery("select * from " + tables[i]
										+ " where " + swhere + " AND bankid="
										+ AppConfig.subjectId
										+ " order by id asc", null);
								if (cur.moveToFirst()) {

									for (;;) {
										// j also counts skipped duplicates, so a duplicate leaves
										// a gap in the numbering.
										j += 1;
										Question question = new Question();
										question.setId(cur.getInt(cur
												.getColumnIndex("id")));
										question.setNumber(j);
										question.setMode(cur.getInt(cur
												.getColumnIndex("mode")));
										question.setModeName(cur.getString(cur
												.getColumnIndex("modename")));
										question.setTopQuestion(cur.getString(cur
												.getColumnIndex("topquestion")));
										question.setQuestion(cur.getString(cur
												.getColumnIndex("question")));
										question.setAnswer(cur.getInt(cur
												.getColumnIndex("answer")));
										question.setChapter(cur.getInt(cur
												.getColumnIndex("zhangjie")));
										question.setExplanation(cur.getString(cur
												.getColumnIndex("explan")));
										question.setQuesId(cur.getInt(cur
												.getColumnIndex("quesid")));

										String qa = cur
												.getString(cur
														.getColumnIndex("qa")) == null ? ""
												: cur.getString(cur
														.getColumnIndex("qa"));
										String qb = cur
												.getString(cur
														.getColumnIndex("qb")) == null ? ""
												: cur.getString(cur
														.getColumnIndex("qb"));
										String qc = cur
												.getString(cur
														.getColumnIndex("qc")) == null ? ""
												: cur.getString(cur
														.getColumnIndex("qc"));
										String qd = cur
												.getString(cur
														.getColumnIndex("qd")) == null ? ""
												: cur.getString(cur
														.getColumnIndex("qd"));
										String qe = cur
												.getString(cur
														.getColumnIndex("qe")) == null ? ""
												: cur.getString(cur
														.getColumnIndex("qe"));

										String optionA = qa.replaceAll(
												"</?p[^>]*>", "<br>");
										String optionB = qb.replaceAll(
												"</?p[^>]*>", "<br>");
										String optionC = qc.replaceAll(
												"</?p[^>]*>", "<br>");
										String optionD = qd.replaceAll(
												"</?p[^>]*>", "<br>");
										String optionE = qe.replaceAll(
												"</?p[^>]*>", "<br>");

										question.setOptionA(optionA);
										question.setOptionB(optionB);
										question.setOptionC(optionC);
										question.setOptionD(optionD);
										question.setOptionE(optionE);

										question.setMyAnswer(cur.getInt(cur
												.getColumnIndex("myanswer")));
										question.setFav(cur.getInt(cur
												.getColumnIndex("fav")));

										question.setLinkId(cur.getInt(cur
												.getColumnIndex("linkid")));

										question.score = 0;
										question.locked = false;
										question.tableName = tables[i];
										if ((cur.getInt(cur.getColumnIndex("answer")) > 10
												&& cur.getInt(cur
												.getColumnIndex("mode")) < 3)) {
											question.setMode(3);
											question.setModeName("多项选择题");
										}
										if (!li.contains(question.getQuesId()		+ "")) {
											li.add(question.getQuesId() + "");
											questions.add(question);
										}
										if (!cur.moveToNext())
											break;
									}
								}
							} catch (Exception ee) {
							} finally {
								if (cur != null)
									cur.close();
							}
						}
					}
				} else { // 读取单个科目
					// "1=1" matches every row. For random and paged modes it is replaced by the
					// subject's class ids when any exist.
					String swhere = "1=1";
					if (mode % 100 > 10 || mode % 100 == 3) {
						Cursor classCur = null;
						try {
							String csql = "select * from class where fatherclassid ="
									+ AppConfig.subjectId + " order by ID asc";
							classCur = getDb().rawQuery(csql, null);
							if (classCur.moveToFirst()) {
								// The leading -1 starts the list so the loop can add ",id" for
								// each row. Class ids 5 and 6 give " fatherid in(-1,5,6) ".
								swhere = " fatherid in(-1";
								for (;;) {
									swhere += ","
											+ classCur.getInt(classCur
													.getColumnIndex("classid"));
									if (!classCur.moveToNext()) {
										break;
									}
								}
								swhere += ") ";
							}
						} catch (Exception ee) {
						} finally {
							if (classCur != null)
								classCur.close();
						}
					}
					Cursor cur = null;
					String[] args = null;
					try {
						int j = 0;
						// Only the first matching branch sets sql. A mode with no branch leaves
						// sql empty, so no query runs, the list stays empty and MSG_NO_QUESTIONS
						// follows.
						if (mode % 100 == 2) // 获取指定章节的题目
							sql = "select * from " + tableName
									+ " where zhangjie=" + chapterId
									+ " order by quesid asc";
						else if (mode % 100 == 8) // 获得本版块的所有题目
							sql = "select * from " + tableName
									+ " where fatherid=" + chapterId
									+ " order by zhangjie,quesid asc";
						else if (mode % 100 == 3) // 随机做题
							sql = "select * from " + tableName + " where "
									+ swhere + "  order BY RANDOM() limit 30";
						else if (mode % 100 == 5) // 获得本章节下所有题目
							sql = "select * from " + tableName
									+ " where zhangjie=" + chapterId
									+ " order by id asc";
						else if (mode % 100 == 6) { // 获得解析中包含关键字的题目
							// The search text is bound as a LIKE pattern wrapped in %, and
							// chapterId caps the number of rows.
							sql = "select * from " + tableName
									+ " where explan like ? order by id asc limit " + chapterId;
							args = new String[] { "%" + key + "%" };
						}
						else if (mode % 100 == -1) // 获得所有做错的题目
							sql = "select * from exam where answer<>myanswer AND  myanswer<>-1 order by zhangjie asc";
						else if (mode % 100 == 7) // 获得所有加了收藏标记的题目
							sql = "select * from exam where fav=1  order by id asc";
						else if (mode % 100 == 12) // 得到分页数据
							sql = "select * from exam where "
									+ swhere
									+ "  order by zhangjie,quesid asc limit "
									+ AppConfig.pageSize + " offset "
									+ (AppConfig.pageSize * (chapterId % 100));
						else if (mode % 100 == 13) // 得到分页数据
							sql = "select * from "
									+ tableName
									+ " where mode=1 and"
									+ swhere
									+ " order by zhangjie,quesid asc limit "
									+ AppConfig.pageSize + " offset "
									+ (AppConfig.pageSize * (chapterId % 100));
						else if (mode % 100 == 14) // 得到分页数据
							sql = "select * from "
									+ tableName
									+ " where mode=2 and"
									+ swhere
									+ " order by zhangjie,quesid asc limit "
									+ AppConfig.pageSize + " offset "
									+ (AppConfig.pageSize * (chapterId % 100));
						else if (mode % 100 == 18) // 得到分页数据
							sql = "select * from "
									+ tableName
									+ " where mode=3 and"
									+ swhere
									+ " order by zhangjie,quesid asc limit "
									+ AppConfig.pageSize + " offset "
									+ (AppConfig.pageSize * (chapterId % 100));
						else if (mode % 100 == 19) // 得到分页数据
							sql = "select * from "
									+ tableName
									+ " where mode=4 and"
									+ swhere
									+ " order by zhangjie,quesid asc limit "
									+ AppConfig.pageSize + " offset "
									+ (AppConfig.pageSize * (chapterId % 100));
						else if (mode % 100 == 20) // 得到分页数据
							sql = "select * from "
									+ tableName
									+ " where mode=5 and"
									+ swhere
									+ " order by zhangjie,quesid asc limit "
									+ AppConfig.pageSize + " offset "
									+ (AppConfig.pageSize * (chapterId % 100));
						else if (mode % 100 == 21) // 得到分页数据
							sql = "select * from "
									+ tableName
									+ " where linkid<>-1 and"
									+ swhere
									+ " order by zhangjie,quesid asc limit "
									+ AppConfig.pageSize + " offset "
									+ (AppConfig.pageSize * (chapterId % 100));

						// 没有匹配的模式时不查询
						if (!sql.equals(""))
							cur = getDb().rawQuery(sql, args);
						// 如果有数据
						if (cur != null && cur.moveToFirst()) {
							for (;;) {
								j += 1;
								Question question = new Question();
								question.setId(cur.getInt(cur
										.getColumnIndex("id")));
								// Paged numbering adds the offset to the row count: pageSize 50,
								// chapterId 3 and the first row give 151.
								if (mode > 10) {
									question.setNumber(AppConfig.pageSize
											* chapterId + j);
								} else {
									question.setNumber(j);
								}
								question.setMode(cur.getInt(cur
										.getColumnIndex("mode")));
								question.setModeName(cur.getString(cur
										.getColumnIndex("modename")));
								question.setTopQuestion(cur.getString(cur
										.getColumnIndex("topquestion")));
								question.setQuestion(cur.getString(cur
										.getColumnIndex("question")));
								question.setAnswer(cur.getInt(cur
										.getColumnIndex("answer")));
								question.setChapter(cur.getInt(cur
										.getColumnIndex("zhangjie")));
								question.setExplanation(cur.getString(cur
										.getColumnIndex("explan")));
								question.setQuesId(cur.getInt(cur
										.getColumnIndex("quesid")));

								String qa = cur.getString(cur
										.getColumnIndex("qa")) == null ? ""
										: cur.getString(cur
												.getColumnIndex("qa"));
								String qb = cur.getString(cur
										.getColumnIndex("qb")) == null ? ""
										: cur.getString(cur
												.getColumnIndex("qb"));
								String qc = cur.getString(cur
										.getColumnIndex("qc")) == null ? ""
										: cur.getString(cur
												.getColumnIndex("qc"));
								String qd = cur.getString(cur
										.getColumnIndex("qd")) == null ? ""
										: cur.getString(cur
												.getColumnIndex("qd"));
								String qe = cur.getString(cur
										.getColumnIndex("qe")) == null ? ""
										: cur.getString(cur
												.getColumnIndex("qe"));

								String optionA = qa.replaceAll("</?p[^>]*>",
										"<br>");
								String optionB = qb.replaceAll("</?p[^>]*>",
										"<br>");
								String optionC = qc.replaceAll("</?p[^>]*>",
										"<br>");
								String optionD = qd.replaceAll("</?p[^>]*>",
										"<br>");
								String optionE = qe.replaceAll("</?p[^>]*>",
										"<br>");

								question.setOptionA(optionA);
								question.setOptionB(optionB);
								question.setOptionC(optionC);
								question.setOptionD(optionD);
								question.setOptionE(optionE);

								question.setMyAnswer(cur.getInt(cur
										.getColumnIndex("myanswer")));
								question.setFav(cur.getInt(cur
										.getColumnIndex("fav")));

								question.setLinkId(cur.getInt(cur
										.getColumnIndex("linkid")));

								question.score = 0;
								question.locked = false;
								question.tableName = tableName;
								if ((cur.getInt(cur.getColumnIndex("answer")) > 10 && cur
										.getInt(cur.getColumnIndex("mode")) < 3)) { // 多项选择题
									question.setMode(3);
									question.setModeName("多项选择题");
								}
								questions.add(question);
								// 如果到了最后一条记录就退出循环
								if (!cur.moveToNext()) {
									break;
								}
							}
						}
					} catch (Exception ee) {
					} finally {
						if (cur != null)
							cur.close();
					}
				}

				((MainApplication) Page_Topic.this
						.getApplication()).setSubjects(questions);

				// 获取总记录
				setQuestionCount(questions.size());
				// An empty result shows the "no questions" dialog 50 ms later, and the page
				// restore below is skipped.
				if (getQuestionCount() <= 0) {
					Message message = new Message();
					message.what = MSG_NO_QUESTIONS;
					handler.sendMessageDelayed(message, 50);
					return;
				}

				// 未做完记住上次退出位置
				if (mode != 6 && mode != -1 && mode != 7 && mode != 9 && mode != 3 && mode != 30) {
					SharedPreferences settings = Page_Topic.this
							.getSharedPreferences("myflag", MODE_PRIVATE);
					pageNumber = settings.getInt(
							"pagenow_" + getSaveTag(), 0);
				}
				// A saved position from a longer set is reset: page 25 with 20 questions starts at
				// 0.
				if (pageNumber > getQuestionCount() - 1) {
					pageNumber = 0;
				}

				Message msg = new Message();
				msg.what = MSG_LOAD_PAGE;
				msg.arg1 = pageNumber;
				handler.sendMessageDelayed(msg, 50);
			}
		}).start();

		// Previous按钮
		LinearLayout btnPrevious = (LinearLayout) findViewById(R.id.btn_pre);
		LinearLayout btnNext = (LinearLayout) findViewById(R.id.btn_next);
		LinearLayout btnAnswer = (LinearLayout) findViewById(R.id.btn_answer);
		LinearLayout btnAddFav = (LinearLayout) findViewById(R.id.btn_fav);
		LinearLayout btnPages = (LinearLayout) findViewById(R.id.btn_pages);

		btnPrevious.setClickable(true);
		btnNext.setClickable(true);
		btnAnswer.setClickable(true);
		btnAddFav.setClickable(true);
		btnPages.setClickable(true);
		// 上一题下一题按钮
		btnPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				goPrevPage();
			}
		});
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				goNextPage();
			}
		});
		    //解析
		btnAnswer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Does nothing until the pager exists, so a tap during loading is ignored.
				if (questions == null || questions.size() == 0 || pagerAdapter == null)
					return;
				//检测权限
				SharedPreferences settings = getSharedPreferences("myflag", 0);
				Boolean bPayFlag = settings.getBoolean("payapp", false);

				// Only unpaid users whose adType ends in 1 are gated, for a mode 5 question or
				// when payFlagCount is strictly above freeLimit. With limit 50 a count of 50 still
				// passes.
				if ((payFlagCount > freeLimit|| questions.get(currentIndex).getMode() == 5)
						&& !bPayFlag && AppConfig.adType % 10 == 1) {
					showPayPopup(
							Page_Topic.this,
							findViewById(R.id.topbanner),
							"查看答案解析需要开通VIP权限.<br>"
									+ "开启权限后将解除所有限制！<br><br>" + "<font color=#cb3725>"
									+ PayConfig.orderNote + "</font>");
					return;
				}
				// 更改按钮图标及设置
				if (Page_Topic.this.showAnswer) {
					Page_Topic.this.showAnswer = false;
					ImageView iv = (ImageView) findViewById(R.id.imageview_answer);
					iv.setImageResource(R.drawable.tab_icon1);
				} else {
					Page_Topic.this.showAnswer = true;
					ImageView iv = (ImageView) findViewById(R.id.imageview_answer);
					iv.setImageResource(R.drawable.tab_icon1_p);
				}
				JNIUtils.showAd(Page_Topic.this);
				pagerAdapter.notifyDataSetChanged();
			}
		});
		//收藏
		btnAddFav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (questions == null || questions.size() == 0)
					return;
				// 更改按钮图标及设置
				// 更新收藏状态
				int addFlag;
				// The update goes to the question's own table, which can differ from tableName in
				// the multi-table modes; the in-memory flag and icon are updated to match.
				if (questions.get(currentIndex).getFav() == 0) {
					addFlag = 1;
					updateFavorite(
							questions.get(currentIndex).tableName,addFlag , questions
									.get(currentIndex).getId());
					questions.get(currentIndex).setFav(addFlag);
					ImageView iv = (ImageView) findViewById(R.id.imageview_fav);
					iv.setImageResource(R.drawable.tab_icon0_p);
					showToast("已经加入收藏！");
				} else {
					addFlag = 0;
					updateFavorite(
							questions.get(currentIndex).tableName,addFlag , questions
									.get(currentIndex).getId());
					questions.get(currentIndex).setFav(addFlag);
					ImageView iv = (ImageView) findViewById(R.id.imageview_fav);
					iv.setImageResource(R.drawable.tab_icon0);
					showToast("已经取消收藏！");
				}

			}
		});

		btnPages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (questions == null || questions.size() == 0 || pagerAdapter == null)
					return;
				showExamPopup(Page_Topic.this, findViewById(R.id.btn_pages));
			}
		});
		// 退出按钮
		ImageButton btnBack = (ImageButton) findViewById(R.id.ImageButton_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				releaseResources();
			}
		});

		// 夜间模式
		ImageButton btnNightMode = (ImageButton) findViewById(R.id.nightmode);
		btnNightMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The choice is saved as "nightmode" in "myflag" and in the static setting, then
				// the pages are rebuilt in the new colours.
				if (questions == null || questions.size() == 0 || pagerAdapter == null)
					return;
				@SuppressWarnings("deprecation")
				SharedPreferences settings = Page_Topic.this
						.getSharedPreferences("myflag", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				if (AppConfig.nightMode) {
					applyTheme(false);
					editor.putBoolean("nightmode", false);
					AppConfig.nightMode = false;
					((ImageButton) arg0).setImageResource(R.drawable.btn_night);
				} else {
					applyTheme(true);
					editor.putBoolean("nightmode", true);
					AppConfig.nightMode = true;
					((ImageButton) arg0).setImageResource(R.drawable.btn_sun);
				}
				editor.commit();
				pagerAdapter.notifyDataSetChanged();
			}
		});

		// 字体模式
		ImageButton btnFontSet = (ImageButton) findViewById(R.id.fontmode);
		btnFontSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (questions == null || questions.size() == 0 || pagerAdapter == null)
					return;
				showFontPopup(Page_Topic.this, findViewById(R.id.fontmode));
			}
		});
		// 显示隐藏题干
		btn_scale = (ImageButton) findViewById(R.id.btn_scale);
		btn_scale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The stem area is treated as collapsed when its height is at or below the 60 dp
				// size, so the first tap from any larger height collapses it.
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) item
						.getLayoutParams();
				// Toggles the stem area between 60 dp and 4/7 of the long screen side. With
				// density 3, the small height is 180 px. With screenHeight 1920, the large height is
				// 1920/7*4 = 274*4 = 1096 px, because the division truncates first.
				if (layoutParams.height > (int) (AppConfig.density * 60)) {
					layoutParams.height = (int) (AppConfig.density * 60);
					((ImageButton) arg0)
							.setImageResource(R.drawable.ico_dropbig);
				} else {
					layoutParams.height = AppConfig.screenHeight / 7 * 4;
					((ImageButton) arg0)
							.setImageResource(R.drawable.ico_dropsmall);
				}
				item.setLayoutParams(layoutParams);
			}
		});
	}

	/**
	 * 判断是否过期
	 */
	private void checkPayExpiry() {
		// Only paid users are checked. An expiry date in "yyyy-MM-dd" form is compared with today,
		// and a negative day count means it has expired.
		SharedPreferences settings = getSharedPreferences("myflag", 0);
		String qixiandate = settings.getString("qixiandate", null);

		Boolean bPayFlag = settings.getBoolean("payapp", false);

		if (bPayFlag) {
			int days = 0;
			try {
				String nowDate = qixiandate;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				// If parsing fails, days stays 0, which counts as still valid.
				Date nd = sdf.parse(nowDate);
				days = daysBetween(new Date(), nd);
			} catch (ParseException ee) {
				System.out.println(ee.getMessage());
			}
			// An expiry one day before today gives -1, so the paid flag, expiry date and both
			// trade numbers are cleared.
			if (days < 0) {
				SharedPreferences mySharedPreferences = getSharedPreferences(
						"myflag", MODE_PRIVATE);
				SharedPreferences.Editor editor = mySharedPreferences.edit();
				editor.putBoolean("payapp", false);
				editor.putString("qixiandate", null);
				editor.putString("WXOutTradNo", null);
				editor.putString("ZFBOutTradNo", null);
				editor.commit();
			} else {
				// The authorization post is repeated each time this runs until a reply with
				// IsSuccess true sets "ifPostAuthorization".
				if (! settings.getBoolean("ifPostAuthorization", false)){ //授权
					checkAuthorization(qixiandate);
				}
			}
		}
	}

	/**
	 * finish() only schedules the close, so the cleanup below still runs. While the questions
	 * load, the cleanup waits for the loader's message, which calls this again. The done count covers
	 * the first questionCount entries and is stored as "donenum_" plus saveTag. Nulling the list
	 * makes the button handlers return early afterwards.
	 */
	private void releaseResources() {
		finish();
		if (!loaded)
			return;
		// After this getDb returns null, so nothing may query the database once cleanup has run.
		if (database != null) {
			database.close();
			database = null;
		}

		int donenum = 0;
		if (questions != null) {
			for (int i = 0; i < questionCount; i++) {
				if (questions.get(i).getMyAnswer() != -1)
					donenum += 1;
			}
			saveDoneNum(saveTag, donenum);
			questions.clear();
			questions = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press runs cleanup; repeats from a held key are ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			releaseResources();
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the page start in onResume under the same page name.
		MobclickAgent.onPageEnd("Page_Topic");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("Page_Topic");
		MobclickAgent.onResume(this);
	}
	
	/**
	 * getDb 获取数据库
	 * 
	 * @return 数据库
	 */
	public SQLiteDatabase getDb() {
		// Null once releaseResources has closed the database.
		return database;
	}

	/**
	 * 延迟发送消息，检查权限后跳转到下一题
	 */
	public void sendLoadMessage() {
		// The 500 ms delay holds the move back; case 1 then either advances or shows the VIP
		// popup.
		Message message = new Message();
		message.what = 1;
		handler.sendMessageDelayed(message, 500);
	}

	public void goNextPage() {
		// An ad is shown when leaving index 1, 4, 7 and so on.
		if (currentIndex % 3 == 1)
			JNIUtils.showAd(Page_Topic.this);

		// The last index is questionCount - 1; going past it shows a toast instead of moving.
		if (currentIndex < questionCount - 1) {
			viewPager.setCurrentItem(currentIndex + 1);
		} else {
			showToast("这是最后一题！");
		}
	}
	public void goPrevPage() {
		if (currentIndex > 0) {
			viewPager.setCurrentItem(currentIndex - 1);
		} else {
			showToast("这是第一题！");
		}
	}
	/**
	 * 刷新网页
	 */
	public void sendReloadMessage() {
		Message message = new Message();
		message.what = MSG_RELOAD;
		handler.sendMessageDelayed(message, 200);
	}

	/**
	 * A new adapter is made on each call and bound to the same ViewPager.
	 */
	private void initViewPager(int pageNumber) {
		this.viewPager = (ViewPager) this.findViewById(R.id.vPager);
		this.pagerAdapter = new QuestionPagerAdapter(
				this.getSupportFragmentManager());
		this.viewPager.setAdapter(this.pagerAdapter);
		// The listener is set before setCurrentItem, so moving to a nonzero page fires
		// onPageSelected, which saves the index and refreshes the view.
		this.viewPager.setOnPageChangeListener(new PageChangeListener());
		this.viewPager.setCurrentItem(pageNumber);
		// Page 0 is already current on a fresh pager, so onPageSelected does not fire and the view
		// is refreshed here.
		if (pageNumber == 0) {
			updateQuestionView(pageNumber);
		}
	}

	private void updateQuestionView(int currentIndex) {
		if (questions.get(currentIndex).getFav() == 1) {
			ImageView iv = (ImageView) findViewById(R.id.imageview_fav);
			iv.setImageResource(R.drawable.tab_icon0_p);
		} else {
			ImageView iv = (ImageView) findViewById(R.id.imageview_fav);
			iv.setImageResource(R.drawable.tab_icon0);
		}
		// Index 2 of 20 questions shows "3/20".
		tv_pages.setText((currentIndex + 1) + "/" + questionCount);
		if (questions.get(currentIndex).getLinkId() == -1) {
			item.setVisibility(View.GONE);
		} else {
			item.setVisibility(View.VISIBLE);
			// lastQuesId caches the stem shown, so a run of questions sharing one stem loads it
			// only once; it starts at -1.
			if (lastQuesId != questions.get(currentIndex).getLinkId()) {
				lastQuesId = questions.get(currentIndex).getLinkId();
				Cursor cursor = null;
				String strtopQuestion = "";
				try {
					// The stem is the topquestion of the row whose quesid equals the linkId, in
					// the question's own table; a missing row or error gives an empty stem.
					cursor = Page_Topic.this
							.getDb()
							.rawQuery(
									"select topquestion from  "
											+ questions.get(currentIndex).tableName
											+ "  where quesid ="
											+ lastQuesId, null);
					if (cursor.moveToFirst()) {
						strtopQuestion = cursor.getString(cursor
								.getColumnIndex("topquestion"));
					}
				} catch (Exception ee) {
					strtopQuestion = "";
				} finally {
					if (cursor != null)
						cursor.close();
				}
				if (strtopQuestion == null)
					strtopQuestion = "";
				// Removes a fixed numbering span from the start of the stem text.
				strtopQuestion = strtopQuestion.replace(
						"<span style=\"color:#000000; \"> 1、</span>", "");
				strtopQuestion = strtopQuestion
						.replace(
								"http://questionbank.example/",
								AppConfig.baseUrl.replace("http://",
										"http://img."));
				// The trailing breaks leave blank space below the stem.
				htmlContent = strtopQuestion + "<br>"
						+ "<br>" + "<br>";

				String bgcolor = "#ffffff";
				// Same background as applyTheme uses, so a reload matches the current theme.
				if (AppConfig.nightMode)
					bgcolor = "#00618b";
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					// Sent as base64, so '+' stays '+' and the '#' of the colour does not end the page.
					webView.loadData(Base64.encodeToString(buildHtml(htmlContent, bgcolor)
							.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING),
							"text/html; charset=utf-8", "base64");
				} else {
					// Before HONEYCOMB_MR2 the page is URL-encoded and '+' is turned back into
					// spaces, since URLEncoder writes spaces as '+'.
					String encodeHtml = URLEncoder.encode(
							buildHtml(htmlContent, bgcolor));
					webView.loadData(encodeHtml.replaceAll("\\+", " "),
							"text/html; charset=utf-8", "utf-8");
				}

				// 等待网页加载完成后，重新加载
				sendReloadMessage();
			}
		}
	}

	/**
	 * Returns the value it was given.
	 */
	public int setQuestionCount(int questionCount) {
		this.questionCount = questionCount;
		return questionCount;
	}

	public int getQuestionCount() {
		return this.questionCount;
	}

	public class PageChangeListener implements ViewPager.OnPageChangeListener {
		public void onPageScrollStateChanged(int arg0) {

		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		public void onPageSelected(int position) {
			// Saved on every change, so leaving by any path resumes at the last page viewed.
			currentIndex = position;
			savePageIndex(saveTag, currentIndex);
			updateQuestionView(currentIndex);
		}
	}

	/**
	 * Builds a fresh QuestionFragment2 per position with the showAnswer value current at that
	 * moment; page count follows questionCount.
	 */
	public class QuestionPagerAdapter extends FragmentStatePagerAdapter {
		public QuestionPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return QuestionFragment2.newInstance(position, showAnswer);
		}

		@Override
		public int getCount() {
			return getQuestionCount();
		}

		/**
		 * 题目页面返回POSITION_NONE，使notifyDataSetChanged时重新创建页面
		 */
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE for every QuestionFragment2 makes notifyDataSetChanged recreate all
			// pages, which is how the answer, night and font changes reach visible pages.
			if (object.getClass().getName()
					.equals(QuestionFragment2.class.getName())
					|| object.getClass().getName().equals(QuestionFragment2.class.getName())) {
				return POSITION_NONE;
			} else {
				return super.getItemPosition(object);
			}
		}
	}

	private void applyTheme(boolean nightMode) {
		// Recolours the page, top and bottom bars, toolbar icons and page counter; in day mode the
		// bottom bar gets a rounded drawable rather than a plain colour.
		if (nightMode) {
			((RelativeLayout) Page_Topic.this.findViewById(R.id.page))
					.setBackgroundColor(getResources().getColor(
							R.color.bg_page_night));
			((LinearLayout) findViewById(R.id.topbanner))
					.setBackgroundColor(getResources().getColor(
							R.color.topbanner_night));
			((ImageButton) findViewById(R.id.fontmode))
					.setImageResource(R.drawable.btn_font_night);
			((ImageButton) findViewById(R.id.nightmode))
					.setImageResource(R.drawable.btn_sun);
			((LinearLayout) findViewById(R.id.botbanner))
					.setBackgroundColor(getResources().getColor(
							R.color.topbanner_night));
			((LinearLayout) findViewById(R.id.btn_pages))
					.setBackgroundResource(R.drawable.ico_imgbgr_night);
			((TextView) findViewById(R.id.pages)).setTextColor(getResources()
					.getColor(R.color.color_wihte2));
		} else {
			((RelativeLayout) Page_Topic.this.findViewById(R.id.page))
					.setBackgroundColor(getResources().getColor(
							R.color.bg_page_sunny));
			((LinearLayout) findViewById(R.id.topbanner))
					.setBackgroundColor(getResources().getColor(
							R.color.topbanner));
			((ImageButton) findViewById(R.id.fontmode))
					.setImageResource(R.drawable.btn_font);
			((ImageButton) findViewById(R.id.nightmode))
					.setImageResource(R.drawable.btn_night);
			((LinearLayout) findViewById(R.id.botbanner))
					.setBackgroundResource(R.drawable.bg_corner_all_white);
			((LinearLayout) findViewById(R.id.btn_pages))
					.setBackgroundResource(R.drawable.ico_imgbgr);
			((TextView) findViewById(R.id.pages)).setTextColor(getResources()
					.getColor(R.color.color_gray));
		}

		// Reloads the stem in the new background only after a stem has been loaded.
		if (webView != null && !htmlContent.equals("")) {
			String bgcolor = "#ffffff";
			if (nightMode)
				bgcolor = "#00618b";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				webView.loadData(Base64.encodeToString(buildHtml(htmlContent, bgcolor)
						.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING),
						"text/html; charset=utf-8", "base64");
			} else {
				String encodeHtml = URLEncoder.encode(
						buildHtml(htmlContent, bgcolor));

				webView.loadData(
						encodeHtml.replaceAll("\\+", " "),
						"text/html; charset=utf-8", "utf-8");
			}
			// 等待网页加载完成后，重新加载
			sendReloadMessage();
		}
	}

	public String getSaveTag() {
		return saveTag;
	}

	public void savePageIndex(String saveTag, int pageIndex) {
		@SuppressWarnings("deprecation")
		SharedPreferences settings = Page_Topic.this.getSharedPreferences(
				"myflag", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// commit writes at once on the UI thread, on every page change.
		editor.putInt("pagenow_" + saveTag, pageIndex);
		editor.commit();
	}

	/**
	 * setDatabase 设置数据库
	 * 
	 * @param database
	 *            数据库
	 */
	public void setDatabase(SQLiteDatabase database) {
		this.database = database;
	}

	private String buildHtml(String htmlContent, String bgcolor) {
		// The viewport disables zoom and the style keeps images within the page width; bgcolor
		// sets the body background.
		String cssSrc = "<head><meta name=\"viewport\" content=\"width=device-width, "
				+ "initial-scale=1.0, user-scalable=no\"> "
				+ ""
				+ "<style>img{max-width: 100%; width:auto; height:auto;}"
				+ ".bak{line-height:1.5; background-color:" + bgcolor + "}</style>"
				+ "</head>";
		return "<html>" + cssSrc + "<body class=\"bak\">" + htmlContent
				+ "</body></html>";
	}

	/**
	 * 退出程序
	 * @param context
	 * @param view
	 */
	public void showExitPopup(Context context, View view) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.popup_exit, null, false);
		final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, true);
		// Touching the popup background dismisses it; OK also runs releaseResources to close the
		// activity.
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				popup.dismiss();
				return false;
			}
		});
		popup.setAnimationStyle(R.style.PopupAnimation_alpha);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.showAtLocation(view, Gravity.CENTER, 0, 0);
		Button btnOK = (Button) layout.findViewById(R.id.btnOk);
		btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				releaseResources();
			}
		});
		Button btnBack = (Button) layout.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
	}

	public void showToast(String tip) {
		Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 升级弹窗
	 * @param context
	 * @param view
	 * @param textString
	 */
	public void showPayPopup(Context context, View view, String textString) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.popup_pay, null, false);
		final PopupWindow popup = new PopupWindow(layout, android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT, true);
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				popup.dismiss();
				return false;
			}
		});
		popup.setAnimationStyle(R.style.PopupAnimation_alpha);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.showAtLocation(view, Gravity.CENTER, 0, 0);

		// The popup's two buttons are relabelled: OK becomes "continue" and moves to the next
		// question, while the other becomes "unlock".
		Button btnOK = (Button) layout.findViewById(R.id.btnOk);
		btnOK.setText("继续做题");
		btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goNextPage();
				popup.dismiss();
			}
		});
		Button btnBack = (Button) layout.findViewById(R.id.btnBack);
		btnBack.setText("开启权限");
		// Opens the payment screen but leaves the popup showing.
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Page_Topic.this, PayActivityV2.class);
				Page_Topic.this.startActivity(intent);
			}
		});
		RelativeLayout outLayout = (RelativeLayout) layout.findViewById(R.id.out);
		outLayout.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent event) {
				int action = event.getAction();
				// Back on key down closes the popup; returning false leaves the event unconsumed.
				if (action == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						popup.dismiss();
						break;
					}
				}
				return false;
			}
		});
		ImageView btncancel = (ImageView) layout.findViewById(R.id.ivCancel);
		btncancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		TextView tv = (TextView) layout.findViewById(R.id.content);
		// The message is parsed as HTML so its <br> tags and font colour take effect.
		tv.setText(Html.fromHtml(textString));
	}

	/**
	 * 授权接口
	 * @param endtime
	 */
	private void checkAuthorization(final String endtime) {
		IdEncoder idEncoder = new IdEncoder();
		OkHttpClient okHttpClient = new OkHttpClient();
		// Device serial and android_id are encrypted by IdEncoder; the expiry date and appId are
		// sent as given.
		FormBody requestBody = new FormBody.Builder()
				.add("imei", idEncoder.encrypt(AppConfig.getDeviceSn(this)))
				.add("aid", idEncoder.encrypt(Settings.System.getString(getContentResolver(), "android_id")))
				.add("enddate", endtime)
				.add("appid", AppConfig.appId).build();
		final Request request = new Request.Builder()
				.url(AppConfig.baseUrl + "api/UserAuthorization")
				.post(requestBody).build();

		final Call call = okHttpClient.newCall(request);
		// enqueue runs asynchronously and the callbacks run off the UI thread; a network failure
		// is ignored, so the post is tried again the next time this runs.
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call arg0, IOException arg1) {
			}

			@Override
			public void onResponse(Call arg0, Response response) throws IOException {
				String result = response.body().string();
				if (result == null)
					return;
				JSONObject jsonObject = null;
				try {
					// A reply without an IsSuccess field throws JSONException, which is caught, so
					// the flag stays unset.
					jsonObject = new JSONObject(result);
					boolean bflag = jsonObject.getBoolean("IsSuccess");
					if (bflag)
					{
						@SuppressWarnings("deprecation")
						SharedPreferences settings = getSharedPreferences("myflag", 0);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("ifPostAuthorization", true);
						editor.commit();
					}

				} catch (JSONException e) {
				}
			}
		});
	}

	public void showExamPopup(Context context, View view) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.popup_exam, null, false);
		final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, true);
		popup.setAnimationStyle(R.style.PopupAnimation_alpha);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.showAtLocation(view, Gravity.BOTTOM, 0, 0);

		GridView gv_exam_column = (GridView) layout.findViewById(R.id.examitem);
		gv_exam_column.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// The grid shows all questions, eight per row, scrolled to the current one.
		gv_exam_column.setNumColumns(8);
		ExamItemAdapter2 answeritem = new ExamItemAdapter2(this, questions);
		gv_exam_column.setAdapter(answeritem);
		gv_exam_column.setSelection(currentIndex);
		gv_exam_column.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				popup.dismiss();
				// Jumping through the pager fires onPageSelected, which saves the new position.
				getViewPager().setCurrentItem(position);
			}
		});
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				popup.dismiss();
				return false;
			}
		});
		layout.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					popup.dismiss();
				}
				// Returning true consumes every key while the popup has focus, not only back.
				return true;
			}
		});
		ImageButton close = (ImageButton) layout.findViewById(R.id.exit);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
	}

	public ViewPager getViewPager() {
		return viewPager;
	}

	public void saveDoneNum(String saveTag, int donenum) {
		@SuppressWarnings("deprecation")
		SharedPreferences settings = Page_Topic.this.getSharedPreferences(
				"myflag", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("donenum_" + saveTag, donenum);
		editor.commit();
	}

	public boolean updateFavorite(String tabName, int fav, int id) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("fav", fav);
		// Matches the row by id; returns true when at least one row changed, and the favourite
		// button ignores the result.
		int i = database.update(tabName, initialValues, "id=" + id, null);
		return i > 0;
	}

	@SuppressLint("InflateParams")
	public void showFontPopup(Context context, View view) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.popup_fontmode, null, false);
		final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setAnimationStyle(R.style.PopupAnimation_alpha);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.showAtLocation(view, Gravity.CENTER, 0, 0);

		layout.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					popup.dismiss();
				}
				return true;
			}
		});

		Button samll_btn = (Button) layout.findViewById(R.id.btn_small);
		Button middle_btn = (Button) layout.findViewById(R.id.btn_middle);
		Button big_btn = (Button) layout.findViewById(R.id.btn_big);
		Button huge_btn = (Button) layout.findViewById(R.id.btn_huge);


		samll_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sizes are 14, 16, 18 and 22; each choice applies at once and closes the popup.
				setFontSize(14);
				popup.dismiss();
			}
		});
		middle_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setFontSize(16);
				popup.dismiss();
			}
		});
		big_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setFontSize(18);
				popup.dismiss();
			}
		});
		huge_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setFontSize(22);
				popup.dismiss();
			}
		});
	}

	@SuppressLint("InflateParams")
	private void setFontSize(float pxs) {
		// Stored both in the static setting and as "fontsize" in "myflag", then all pages are
		// rebuilt to use it.
		AppConfig.fontSize = pxs;
		@SuppressWarnings("deprecation")
		SharedPreferences settings = Page_Topic.this.getSharedPreferences(
				"myflag", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat("fontsize", pxs);
		editor.commit();

		pagerAdapter.notifyDataSetChanged();
	}

	/**
	 * -1 until a linked question is shown, so the first stem always loads; it is not reset when an
	 * unlinked question appears.
	 */
	public int lastQuesId = -1;

	public int daysBetween(Date smdate, Date bdate) {
		// Both dates are cut to local midnight first, so today at 15:30 against tomorrow at 00:00
		// gives 86,400,000 ms, that is 1 day, not 0.
		Calendar cal = Calendar.getInstance();
		cal.setTime(smdate);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		smdate = cal.getTime();

		cal.setTime(bdate);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		bdate = cal.getTime();
		long time1 = smdate.getTime();
		long time2 = bdate.getTime();
		// Truncating division: a later bdate gives a positive count and an earlier one a negative
		// count.
		long between_days = (time2 - time1) / (1000 * 3600 * 24);
		return (int) between_days;
	}
}
