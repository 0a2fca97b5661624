/*
 * Runs a timed exam screen that loads questions from a local SQLite database, lets the user page
 * through them, and submits a score. onCreate starts a background thread that fills questions in
 * one of two ways: by parsing a stored id,answer string when mode is 999, or by random selection
 * per section. That thread then posts msgLoaded to a main-thread Handler, which starts the
 * TimerThread and builds the ViewPager. The Handler is the hub for everything else: ticks redraw
 * the clock, time-up raises a submit popup, and msgSubmit scores the answers, inserts a row into
 * examresult3 and opens Page_ExamResult. The fields questions, questionCount, finished and
 * database are shared by the loader thread, TimerThread, the Handler and the click listeners.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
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

import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import model.Question;

import ui.AppConfig;
import app.ui.ExamItemAdapter;
import app.ui.QuestionFragment;

/**
 * Activity hosting the exam. The questions list is indexed by ViewPager position everywhere: in
 * showQuestion, in the answer-sheet grid, in the page counter and in scoring.
 */
@SuppressLint("InflateParams")
public class Page_Exam3 extends FragmentActivity {

    /**
     * Opened in onCreate and used by the loader thread, showQuestion and saveResult. It becomes
     * null once confirmExit or the msgLoaded exit path closes it, so nothing may query it after
     * leaving.
     */
    public SQLiteDatabase database;
    /**
     * Read from the intent extra "mode", defaulting to 1. The value 999 makes the loader parse
     * dataString, hides the submit button, and makes onResume skip its post-submit reset.
     */
    public int mode;
    /**
     * Filled by the loader thread in page order. Each entry's userAnswer starts at -1, which is
     * what the submit button counts as unanswered.
     */
    public List<Question> questions;

    public ViewPager viewPager;
    /**
     * Created only in setupPager after loading finishes. The answer-sheet, night-mode and font
     * buttons return early while it is null.
     */
    public QuestionPagerAdapter pagerAdapter;

    public Handler handler;
    /**
     * Set when msgLoaded is handled. confirmExit checks it to decide whether it may close the
     * database and clear questions itself, or must leave the database to the msgLoaded handler
     * because the loader thread may still be using it.
     */
    public boolean loaded = false;
    /**
     * Returned by QuestionPagerAdapter.getCount and used as the page total. It stays 0 until the
     * loader sets it, so the pager has no pages before loading.
     */
    public int questionCount = 0;
    /**
     * Kept equal to the pager position by PageChangeListener. showPreviousQuestion and
     * showNextQuestion step from it.
     */
    public int currentIndex = 0;
    public int maxWrong = 3;

    public long startTime = 0;
    /**
     * Recomputed on every tick from examDuration and startTime. It starts at 10 seconds so that it
     * is positive if TimerThread tests its loop condition before the first tick has been handled.
     */
    public long remainingMillis = 1000 * 10;
    /**
     * Set on time-up, on submit, on the too-many-wrong message, on exit, and at the start of
     * mode-999 loading. It ends the TimerThread loop, is passed to every new QuestionFragment, and
     * makes onResume lock the pages after a submission.
     */
    public boolean finished = false;

    public WebView questionWebView;
    public String dataString;

    public AnimationDrawable loadingAnimation;
    public LinearLayout progressLayout;
    public TextView timerText;
    public TextView pageIndexText;
    public String whereClause;
    /**
     * Defaults to two hours in milliseconds; onCreate may change it by subject.
     */
    public long examDuration = 7200 * 1000;
    /**
     * Body of the shared question stem last shown in questionWebView. It is kept so applyTheme can
     * re-render the stem in new colours; an empty value means no stem has been shown yet.
     */
    public String htmlContent = "";
    /**
     * Link id of the stem currently loaded. -1 means none, so the first linked question always
     * loads its stem, and later questions in the same group skip the query.
     */
    public int lastQuestionId = -1;
    /**
     * Holds the stem WebView. It is visible only for questions with a link id, and scaleButton
     * resizes it.
     */
    public RelativeLayout itemLayout;
    public ImageButton scaleButton;
    public TextView headerText;

    /**
     * Message codes handled in handleMessage. Code 1 (next question) is sent by
     * scheduleNext.
     */
    public final int msgTimeUp = 1927;
    /**
     * Sent by the OK button of showConfirmDialog; the handler scores, stores and opens the result
     * screen.
     */
    public final int msgSubmit = 1928;
    /**
     * Sent once a second by TimerThread to redraw timerText.
     */
    public final int msgTick = 1929;
    /**
     * Raises the submit popup without a back button, in the same way as msgTimeUp.
     */
    public final int msgTooManyWrong = 1926;
    /**
     * Posted by the loader thread 50 ms after it finishes building questions.
     */
    public final int msgLoaded = 262;
    /**
     * Posted 200 ms after content is loaded into questionWebView, to reload it.
     */
    public final int msgReload = 264;

    @Override
    @SuppressLint({"HandlerLeak", "NewApi"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity in MyApplication's activity list.
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.page_exam3);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // questionWebView is still null here, so applyTheme only sets the night-mode icon and the
        // page background, with no WebView reload.
        applyTheme(AppConfig.nightMode);

        database = AppConfig.openDatabase(this);
        // If the database cannot be opened, a toast asks the user to restore data and the activity
        // ends before the handler or loader thread are created.
        if (database == null) {
            Toast.makeText(this, "数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Subject index 0 gets 2 h (7,200,000 ms) and index 1 gets 1.5 h (5,400,000 ms). Any other
        // subject keeps the two-hour default.
        if (AppConfig.subjectId == AppConfig.subjectIds[0]) {
            examDuration = 2 * 3600 * 1000;
        } else if (AppConfig.subjectId == AppConfig.subjectIds[1]) {
            examDuration = 1 * 3600 * 1000 + 30 * 60 * 1000;
        }

        itemLayout = (RelativeLayout) findViewById(R.id.item);
        questionWebView = (WebView) findViewById(R.id.topquestion);
        questionWebView.getSettings().setDefaultTextEncodingName("utf-8");
        // TEXT_AUTOSIZING exists only from KitKat on; older versions get NORMAL.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            questionWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            questionWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }

        progressLayout = (LinearLayout) findViewById(R.id.progress);
        View loadingView = findViewById(R.id.pb);
        loadingView.setVisibility(View.VISIBLE);
        // The indicator's background must be an AnimationDrawable for this cast. It keeps
        // animating until msgLoaded stops it.
        loadingAnimation = (AnimationDrawable) loadingView.getBackground();
        loadingAnimation.start();

        Bundle extras = getIntent().getExtras();
        // Assumes the intent carries extras. data is only read on the mode-999 path.
        mode = extras.getInt("mode", 1);
        dataString = extras.getString("data");

        questions = new ArrayList<>();
        whereClause = "";

        // With the submit button gone in mode 999, msgSubmit can only come from popups raised by
        // the handler.
        if (mode == 999) {
            Button submitButton = (Button) findViewById(R.id.jiaoquan);
            submitButton.setVisibility(View.GONE);
        }

        // Created on the main thread, so every message is handled on the UI thread. This includes
        // messages from the loader thread and TimerThread, and it is why they may touch views
        // here.
        handler = new Handler() {
            @Override
            @SuppressLint("SimpleDateFormat")
            public void handleMessage(Message message) {
                switch (message.what) {
                    case 1:
                        showNextQuestion();
                        break;
                    case msgTick:
                        long currentTime = System.currentTimeMillis();
                        // Worked example: with a 2 h exam and 125 s elapsed, remainingMillis is
                        // 7,075,000. That is 7075 s, giving 1 hour, 3475 % 3600 / 60 = 57 minutes
                        // and 55 seconds, shown as "1:57:55".
                        remainingMillis = examDuration - (currentTime - startTime);

                        // At zero or below the label is left unchanged. TimerThread sees the
                        // non-positive value and sends msgTimeUp. timerText is always set, because
                        // msgLoaded assigns it before starting TimerThread.
                        if (remainingMillis > 0) {
                            long remainingHours = remainingMillis / 1000 % 86400 / 3600;
                            long remainingMinutes = remainingMillis / 1000 % 86400 % 3600 / 60;
                            long remainingSeconds = remainingMillis / 1000 % 86400 % 3600 % 60;

                            String minuteString = padTwoDigits(String.valueOf(remainingMinutes));
                            String secondString = padTwoDigits(String.valueOf(remainingSeconds));

                            timerText.setText(remainingHours + ":" + minuteString + ":" + secondString);
                        }
                        break;
                    case msgTimeUp:
                        // finished stops TimerThread. Style 2 hides the back button, so the popup
                        // offers submitting or dismissal only.
                        finished = true;
                        showConfirmDialog(Page_Exam3.this,
                                findViewById(R.id.btn_pages),
                                "您已经用完了考试时间，请交卷！", 2);
                        break;
                    case msgSubmit:
                        finished = true;
                        long submitTime = System.currentTimeMillis();
                        // Elapsed time is taken modulo one day. For example, 3725 s gives 1 h, 2
                        // min, 5 s, shown as "1:02:05".
                        long elapsedSeconds = (submitTime - startTime) / 1000 % 86400;
                        long hours = elapsedSeconds / 3600;
                        long minutes = elapsedSeconds % 3600 / 60;
                        long seconds = elapsedSeconds % 3600 % 60;
                        String totalTime = hours + ":" + padTwoDigits(String.valueOf(minutes)) + ":" + padTwoDigits(String.valueOf(seconds));

                        float totalScore = 0;
                        String answerString = "";

                        for (int i = 0; i < questions.size(); i++) {
                            // Each question whose userAnswer equals its stored answer adds its own
                            // score. For example, 20 correct at 1.5 and 5 correct at 2 total 40.0.
                            if (questions.get(i).getAnswer() == questions.get(i).getUserAnswer()) {
                                totalScore += questions.get(i).getScore();
                            }
                            // Builds "id,answer" pairs joined by "|". For example, ids 5 and 9
                            // with answers 2 and -1 give "5,2|9,-1", the same layout the mode-999
                            // loader splits.
                            if (i == 0) {
                                answerString += (questions.get(i).getId() + "," + questions.get(i).getUserAnswer());
                            } else {
                                answerString += ("|" + questions.get(i).getId() + "," + questions.get(i).getUserAnswer());
                            }
                        }

                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                        String currentDateTime = dateFormat.format(new Date(System.currentTimeMillis()));
                        // All values are stored as strings, so a score of 40 is saved as "40.0".
                        saveResult("" + AppConfig.subjectId, "" + totalScore, "" + totalTime, currentDateTime, answerString);

                        Intent intent = new Intent();
                        // This activity stays on the stack. When the user comes back, onResume
                        // sees finished and locks the pages.
                        intent.setClass(Page_Exam3.this, Page_ExamResult.class);
                        Bundle bundle = new Bundle();
                        bundle.putFloat("score", totalScore);
                        bundle.putInt("mode", mode);
                        bundle.putCharSequence("times", totalTime);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        Page_Exam3.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        break;
                    case msgLoaded:
                        // Set before the isFinishing check so the flag reflects that the loader is
                        // done even on the exit path.
                        loaded = true;
                        // Left while loading: confirmExit kept the database for the loader, so it
                        // is closed here and nothing is shown.
                        if (isFinishing()) {
                            database.close();
                            database = null;
                            break;
                        }
                        loadingAnimation.stop();
                        progressLayout.setVisibility(View.GONE);
                        timerText = (TextView) findViewById(R.id.fenlei_name);
                        // The clock starts only here, so the time spent loading is not counted
                        // against examDuration.
                        startTime = System.currentTimeMillis();
                        new TimerThread().start();
                        pageIndexText = (TextView) findViewById(R.id.pages);
                        // Setting up the pager also shows the first question directly, since
                        // position 0 fires no page-selected event.
                        setupPager(0);
                        break;
                    case msgTooManyWrong:
                        finished = true;
                        showConfirmDialog(Page_Exam3.this,
                                findViewById(R.id.btn_pages),
                                "你已经错了6道题，考试不及格！！！", 2);
                        break;
                    case msgReload:
                        questionWebView.reload();
                        break;
                }
            }
        };

        // Loader thread. It only reads the database and fills questions; all UI work waits for
        // msgLoaded on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int i;

                if (mode == 999) {
                    finished = true;
                    // Splits dataString into items, each of which must hold an id and an answer
                    // separated by a comma. For example, "12,3|40,-1" gives ids {"12","40"} and
                    // answers {"3","-1"}.
                    String[] items = dataString.split("\\|");
                    String[] questionIds = new String[items.length];
                    String[] selectedAnswers = new String[items.length];
                    for (i = 0; i < items.length; i++) {
                        questionIds[i] = items[i].split(",")[0];
                        selectedAnswers[i] = items[i].split(",")[1];
                    }

                    List<Question> tempQuestions = new ArrayList<>();
                    Cursor cursor = null;

                    try {
                        String idList = "";
                        for (i = 0; i < questionIds.length; i++) {
                            if (i == 0) {
                                // Each id is parsed as an int before joining, giving for example
                                // "12,40". A non-numeric id throws into the empty catch, leaving
                                // tempQuestions empty.
                                idList += Integer.parseInt(questionIds[i]);
                            } else {
                                idList += ("," + Integer.parseInt(questionIds[i]));
                            }
                        }
                        String query = "select * from exam where id in(" + idList + ")";
                        cursor = database.rawQuery(query, null);

                        // Rows come back in database order, not dataString order; the loop further
                        // down restores the order.
                        questionCount = cursor.getCount();
                        if (cursor.moveToFirst()) {
                            for (i = 0; i < questionCount; i++) {
                                Question question = new Question();
                                question.setId(cursor.getInt(cursor.getColumnIndex("id")));
                                question.setQuesId(cursor.getInt(cursor.getColumnIndex("quesid")));
                                question.setMode(cursor.getInt(cursor.getColumnIndex("mode")));
                                question.setModeName(cursor.getString(cursor.getColumnIndex("modename")));
                                question.setTopQuestion(cursor.getString(cursor.getColumnIndex("topquestion")));
                                question.setQuestion(cursor.getString(cursor.getColumnIndex("question")));
                                question.setAnswer(cursor.getInt(cursor.getColumnIndex("answer")));
                                question.setChapter(cursor.getInt(cursor.getColumnIndex("zhangjie")));
                                question.setExplanation(cursor.getString(cursor.getColumnIndex("explan")));
                                question.setQuesId(cursor.getInt(cursor.getColumnIndex("quesid")));

                                // Null option columns become empty strings, so the replaceAll
                                // calls and the setters never see null.
                                String qa = cursor.getString(cursor.getColumnIndex("qa")) == null ? "" : cursor.getString(cursor.getColumnIndex("qa"));
                                String qb = cursor.getString(cursor.getColumnIndex("qb")) == null ? "" : cursor.getString(cursor.getColumnIndex("qb"));
                                String qc = cursor.getString(cursor.getColumnIndex("qc")) == null ? "" : cursor.getString(cursor.getColumnIndex("qc"));
                                String qd = cursor.getString(cursor.getColumnIndex("qd")) == null ? "" : cursor.getString(cursor.getColumnIndex("qd"));
                                String qe = cursor.getString(cursor.getColumnIndex("qe")) == null ? "" : cursor.getString(cursor.getColumnIndex("qe"));

                                // Any opening or closing p tag, with or without attributes,
                                // becomes a break. For example, "<p class=x>A</p>" becomes
                                // "<br>A<br>".
                                qa = qa.replaceAll("</?p[^>]*>", "<br>");
                                qb = qb.replaceAll("</?p[^>]*>", "<br>");
                                qc = qc.replaceAll("</?p[^>]*>", "<br>");
                                qd = qd.replaceAll("</?p[^>]*>", "<br>");
                                qe = qe.replaceAll("</?p[^>]*>", "<br>");

                                question.setOptionA(qa);
                                question.setOptionB(qb);
                                question.setOptionC(qc);
                                question.setOptionD(qd);
                                question.setOptionE(qe);
                                // Every question rebuilt from dataString is worth 1 point,
                                // regardless of its original section.
                                question.setScore(1);
                                question.setUserAnswer(-1);
                                question.setLinkId(cursor.getInt(cursor.getColumnIndex("linkid")));

                                // A row whose answer value is above 10 and whose mode is below 3
                                // is relabelled as mode 3, with that mode's name. The same rule is
                                // applied on every loading path.
                                if (cursor.getInt(cursor.getColumnIndex("answer")) > 10 && cursor.getInt(cursor.getColumnIndex("mode")) < 3) {
                                    question.setMode(3);
                                    question.setModeName("多项选择题");
                                }


                                tempQuestions.add(question);
                                cursor.moveToNext();
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (Exception e) {
                            }
                        }
                    }

                    // For each id in dataString order, the matching row gets its stored answer and
                    // is appended to questions. Ids with no row are skipped, so the pages follow
                    // the saved order.
                    for (i = 0; i < questionIds.length; i++) {
                        for (int j = 0; j < questionCount; j++) {
                            if (tempQuestions.get(j).getId() == Integer.valueOf(questionIds[i])) {
                                tempQuestions.get(j).setUserAnswer(Integer.valueOf(selectedAnswers[i]));
                                questions.add(tempQuestions.get(j));
                            }
                        }
                    }
                } else {

                    // each entry: question mode | number of questions | score per question
                    Map<Object, String> modeMap = new HashMap<>();
                    // Sections run in the order listed. For subject index 0 this is 24×1.5 + 12×2
                    // + 10×1 + 15×2 = 100 points; for index 1 it is 24×1.5 + 15×2 + 10×1 + 12×2 =
                    // 100. Only the two subject ids in this map have a layout.
                    modeMap.put(AppConfig.subjectIds[0], "1|24|1.5,3|12|2,2|10|1,999|15|2");
                    modeMap.put(AppConfig.subjectIds[1], "1|24|1.5,3|15|2,2|10|1,999|12|2");

                    String[] modeParts = modeMap.get(AppConfig.subjectId).split(",");
                    Cursor cursor = null;

                    try {
                        // Builds whereClause from the subject and its child classes. For example,
                        // subject 7 with children 11 and 12 gives "fatherid in(7,11,12) ". If no
                        // child rows exist, whereClause stays empty.
                        String query1 = "select * from class where fatherclassid =" + AppConfig.subjectId + " order by ID asc";
                        cursor = database.rawQuery(query1, null);

                        if (cursor.moveToFirst()) {
                            whereClause = "fatherid in(" + AppConfig.subjectId;
                            do {
                                whereClause += "," + cursor.getInt(cursor.getColumnIndex("classid"));
                            } while (cursor.moveToNext());
                            whereClause += ") ";
                        }
                    } catch (Exception e) {
                    } finally {
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (Exception e) {
                            }
                        }
                    }

                    for (int k = 0; k < modeParts.length; k++) {
                        // This local mode shadows the field, so the activity's mode is unaffected.
                        // For example, the entry "3|12|2" gives mode 3, count 12 and score 2.0.
                        int mode = Integer.valueOf(modeParts[k].split("\\|")[0]);
                        int count = Integer.valueOf(modeParts[k].split("\\|")[1]);
                        float score = Float.parseFloat(modeParts[k].split("\\|")[2]);

                        try {
                            if (mode != 999) {
                                // Picks up to count standalone questions (linkid=-1) of this mode
                                // in random order. A smaller pool simply yields fewer questions.
                                String query2 = "select * from exam where " + whereClause + " and mode=" + mode + " and linkid=-1 order BY RANDOM() LIMIT " + count;
                                cursor = database.rawQuery(query2, null);
                                if (cursor.moveToFirst()) {
                                    for (i = 0; i < cursor.getCount(); i++) {
                                        Question question = new Question();
                                        question.setId(cursor.getInt(cursor.getColumnIndex("id")));
                                        question.setQuesId(cursor.getInt(cursor.getColumnIndex("quesid")));
                                        question.setMode(cursor.getInt(cursor.getColumnIndex("mode")));
                                        question.setModeName(cursor.getString(cursor.getColumnIndex("modename")));
                                        question.setTopQuestion(cursor.getString(cursor.getColumnIndex("topquestion")));
                                        question.setQuestion(cursor.getString(cursor.getColumnIndex("question")));
                                        question.setAnswer(cursor.getInt(cursor.getColumnIndex("answer")));
                                        question.setChapter(cursor.getInt(cursor.getColumnIndex("zhangjie")));
                                        question.setExplanation(cursor.getString(cursor.getColumnIndex("explan")));
                                        question.setQuesId(cursor.getInt(cursor.getColumnIndex("quesid")));

                                        String qa = cursor.getString(cursor.getColumnIndex("qa")) == null ? "" : cursor.getString(cursor.getColumnIndex("qa"));
                                        String qb = cursor.getString(cursor.getColumnIndex("qb")) == null ? "" : cursor.getString(cursor.getColumnIndex("qb"));
                                        String qc = cursor.getString(cursor.getColumnIndex("qc")) == null ? "" : cursor.getString(cursor.getColumnIndex("qc"));
                                        String qd = cursor.getString(cursor.getColumnIndex("qd")) == null ? "" : cursor.getString(cursor.getColumnIndex("qd"));
                                        String qe = cursor.getString(cursor.getColumnIndex("qe")) == null ? "" : cursor.getString(cursor.getColumnIndex("qe"));

                                        qa = qa.replaceAll("</?p[^>]*>", "<br>");
                                        qb = qb.replaceAll("</?p[^>]*>", "<br>");
                                        qc = qc.replaceAll("</?p[^>]*>", "<br>");
                                        qd = qd.replaceAll("</?p[^>]*>", "<br>");
                                        qe = qe.replaceAll("</?p[^>]*>", "<br>");

                                        question.setOptionA(qa);
                                        question.setOptionB(qb);
                                        question.setOptionC(qc);
                                        question.setOptionD(qd);
                                        question.setOptionE(qe);
                                        question.setScore(score);
                                        question.setUserAnswer(-1);
                                        question.setLinkId(cursor.getInt(cursor.getColumnIndex("linkid")));

                                        if (cursor.getInt(cursor.getColumnIndex("answer")) > 10 && cursor.getInt(cursor.getColumnIndex("mode")) < 3) {
                                            question.setMode(3);
                                            question.setModeName("多项选择题");
                                        }


                                        questions.add(question);
                                        cursor.moveToNext();
                                    }
                                }
                                if (cursor != null) {
                                    cursor.close();
                                }
                            } else {
                                // pick up to three question groups whose size matches a third of the section
                                String whereClause2 = "1=0";
                                // Group parents are the rows whose linkid equals their own quesid,
                                // taken in random order within the subject's classes.
                                String query3 = "select quesid from exam where linkid<>-1 and  linkid=quesid and " + whereClause + " order BY RANDOM()";
                                cursor = database.rawQuery(query3, null);

                                if (cursor.moveToFirst()) {
                                    whereClause2 = "linkid in(0";
                                    int maxCount = 0;
                                    do {
                                        int quesId = cursor.getInt(cursor.getColumnIndex("quesid"));
                                        String query4 = "select count(id) from exam where linkid=" + quesId + " order BY quesid asc";
                                        Cursor countCursor = database.rawQuery(query4, null);
                                        // A group qualifies only if its row count equals count/3,
                                        // for example 15/3 = 5 or 12/3 = 4. The count includes the
                                        // parent itself, since the parent's linkid equals its
                                        // quesid.
                                        if (countCursor.moveToFirst() && countCursor.getInt(0) == count / 3) {
                                            whereClause2 += ("," + quesId);
                                            maxCount++;
                                        }
                                        countCursor.close();
                                        // Stops after three qualifying groups or when the parents
                                        // run out. With fewer matches the section holds fewer
                                        // questions.
                                        if (!cursor.moveToNext() || maxCount >= 3) {
                                            break;
                                        }
                                    } while (true);

                                    // Gives for example "linkid in(0,812,903,1177) ". The leading
                                    // 0 keeps the list well-formed even if no group qualified.
                                    whereClause2 += ") ";
                                }

                                if (cursor != null) {
                                    cursor.close();
                                }

                                Cursor tempCursor = null;
                                try {
                                    // Loads every row of the chosen groups sorted by quesid, which
                                    // keeps each group together. When no parent rows exist, "1=0"
                                    // matches nothing.
                                    String query5 = "select * from exam where " + whereClause2 + " order BY quesid asc";
                                    tempCursor = database.rawQuery(query5, null);
                                    if (tempCursor.moveToFirst()) {
                                        for (i = 0; i < tempCursor.getCount(); i++) {
                                            Question question = new Question();
                                            question.setId(tempCursor.getInt(tempCursor.getColumnIndex("id")));
                                            question.setQuesId(tempCursor.getInt(tempCursor.getColumnIndex("quesid")));
                                            question.setMode(tempCursor.getInt(tempCursor.getColumnIndex("mode")));
                                            question.setModeName(tempCursor.getString(tempCursor.getColumnIndex("modename")));
                                            question.setTopQuestion(tempCursor.getString(tempCursor.getColumnIndex("topquestion")));
                                            question.setQuestion(tempCursor.getString(tempCursor.getColumnIndex("question")));
                                            question.setAnswer(tempCursor.getInt(tempCursor.getColumnIndex("answer")));
                                            question.setChapter(tempCursor.getInt(tempCursor.getColumnIndex("zhangjie")));
                                            question.setExplanation(tempCursor.getString(tempCursor.getColumnIndex("explan")));
                                            question.setQuesId(tempCursor.getInt(tempCursor.getColumnIndex("quesid")));

                                            String qa = tempCursor.getString(tempCursor.getColumnIndex("qa")) == null ? "" : tempCursor.getString(tempCursor.getColumnIndex("qa"));
                                            String qb = tempCursor.getString(tempCursor.getColumnIndex("qb")) == null ? "" : tempCursor.getString(tempCursor.getColumnIndex("qb"));
                                            String qc = tempCursor.getString(tempCursor.getColumnIndex("qc")) == null ? "" : tempCursor.getString(tempCursor.getColumnIndex("qc"));
                                            String qd = tempCursor.getString(tempCursor.getColumnIndex("qd")) == null ? "" : tempCursor.getString(tempCursor.getColumnIndex("qd"));
                                            String qe = tempCursor.getString(tempCursor.getColumnIndex("qe")) == null ? "" : tempCursor.getString(tempCursor.getColumnIndex("qe"));

                                            qa = qa.replaceAll("</?p[^>]*>", "<br>");
                                            qb = qb.replaceAll("</?p[^>]*>", "<br>");
                                            qc = qc.replaceAll("</?p[^>]*>", "<br>");
                                            qd = qd.replaceAll("</?p[^>]*>", "<br>");
                                            qe = qe.replaceAll("</?p[^>]*>", "<br>");

                                            question.setOptionA(qa);
                                            question.setOptionB(qb);
                                            question.setOptionC(qc);
                                            question.setOptionD(qd);
                                            question.setOptionE(qe);
                                            question.setScore(score);
                                            question.setUserAnswer(-1);
                                            question.setLinkId(tempCursor.getInt(tempCursor.getColumnIndex("linkid")));

                                            if (tempCursor.getInt(tempCursor.getColumnIndex("answer")) > 10 && tempCursor.getInt(tempCursor.getColumnIndex("mode")) < 3) {
                                                question.setMode(3);
                                                question.setModeName("多项选择题");
                                            }


                                            questions.add(question);
                                            tempCursor.moveToNext();
                                        }
                                    }
                                    if (tempCursor != null) {
                                        tempCursor.close();
                                    }
                                } catch (Exception e) {
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                    // Set only after all sections are added, so the pager's count matches the list
                    // size.
                    questionCount = questions.size();
                }

                // Hands the finished list to MainApplication before the UI is told that loading is
                // done.
                MainApplication app = (MainApplication) getApplication();
                app.setSubjects(questions);

                Message message = new Message();
                message.what = msgLoaded;
                // Message flow continues on the main thread in the msgLoaded case.
                handler.sendMessageDelayed(message, 50);
            }
        }).start();

        LinearLayout prevButton = (LinearLayout) findViewById(R.id.btn_pre);
        LinearLayout nextButton = (LinearLayout) findViewById(R.id.btn_next);
        LinearLayout answerSheetButton = (LinearLayout) findViewById(R.id.btn_pages);

        prevButton.setClickable(true);
        nextButton.setClickable(true);
        answerSheetButton.setClickable(true);

        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPreviousQuestion();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showNextQuestion();
            }
        });

        answerSheetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Until the pager is built after loading, the answer sheet does nothing.
                if (questions == null || questions.size() == 0 || pagerAdapter == null) {
                    return;
                }
                showAnswerSheet(Page_Exam3.this, findViewById(R.id.btn_pages));
            }
        });

        Button jiaoquanButton = (Button) findViewById(R.id.jiaoquan);

        jiaoquanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Counts questions still at -1 to word the prompt. Both prompts use style 1, which
                // keeps the back button.
                int unansweredCount = 0;
                for (Question question : questions) {
                    if (question.getUserAnswer() == -1) {
                        unansweredCount++;
                    }
                }
                if (unansweredCount == 0) {
                    showConfirmDialog(Page_Exam3.this, findViewById(R.id.btn_pages), "时间尚未结束，是否交卷？", 1);
                } else {
                    showConfirmDialog(Page_Exam3.this, findViewById(R.id.btn_pages), "您还有" + unansweredCount + "道题未做，是否交卷？", 1);
                }
            }
        });

        ImageButton nightModeButton = (ImageButton) findViewById(R.id.nightmode);
        nightModeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (questions == null || questions.size() == 0 || pagerAdapter == null) {
                    return;
                }
                // Persists the choice under "nightmode" in the "myflag" preferences and mirrors it
                // in AppConfig.nightMode, which new fragments and showQuestion read.
                SharedPreferences sp = getSharedPreferences("myflag", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                if (AppConfig.nightMode) {
                    applyTheme(false);
                    editor.putBoolean("nightmode", false);
                    AppConfig.nightMode = false;
                    ((ImageButton) v).setImageResource(R.drawable.ico_day_moon);
                } else {
                    applyTheme(true);
                    editor.putBoolean("nightmode", true);
                    AppConfig.nightMode = true;
                    ((ImageButton) v).setImageResource(R.drawable.ico_day_sun);
                }
                editor.commit();
                // Because getItemPosition returns POSITION_NONE, this recreates every fragment so
                // they redraw in the new theme.
                pagerAdapter.notifyDataSetChanged();
            }
        });

        ImageButton fontSizeButton = (ImageButton) findViewById(R.id.fontmode);
        fontSizeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (questions == null || questions.size() == 0 || pagerAdapter == null) {
                    return;
                }
                showFontPopup(Page_Exam3.this, findViewById(R.id.fontmode));
            }
        });

        scaleButton = (ImageButton) findViewById(R.id.btn_scale);
        scaleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) itemLayout.getLayoutParams();
                // Toggles between a 60 dp strip and 4/7 of the screen height. With screenHeight
                // 1920 the large size is 1920 / 7 = 274, times 4 = 1096 px, because the division
                // is integer division done first.
                if (layoutParams.height > (int)(60 * AppConfig.density)) {
                    layoutParams.height = (int)(60 * AppConfig.density);
                    ((ImageButton) v).setImageResource(R.drawable.ico_dropbig);
                } else {
                    layoutParams.height = (AppConfig.screenHeight / 7 * 4);
                    ((ImageButton) v).setImageResource(R.drawable.ico_dropsmall);
                }
                itemLayout.setLayoutParams(layoutParams);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first, non-repeated back press asks for confirmation. Every key returns false
        // from this override.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            confirmExit();
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics page and session that onResume started.
        MobclickAgent.onPageEnd("Page_Exam3");
        MobclickAgent.onPause(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // After a submission and return from the result screen, this jumps to the first page,
        // hides the submit button, and rebuilds the fragments so they are created with finished
        // set to true.
        if (finished && mode != 999) {
            viewPager.setCurrentItem(0);
            Button jiaoquanButton = (Button) findViewById(R.id.jiaoquan);
            jiaoquanButton.setVisibility(View.GONE);
            pagerAdapter.notifyDataSetChanged();
        }
        MobclickAgent.onPageStart("Page_Exam3");
        MobclickAgent.onResume(this);

    }

    public class QuestionPagerAdapter extends FragmentStatePagerAdapter {
        public QuestionPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Every page is a fresh QuestionFragment built with its position and the current
            // finished flag.
            return QuestionFragment.newInstance(position, finished);
        }

        @Override
        public int getCount() {
            return questionCount;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every QuestionFragment makes notifyDataSetChanged drop
            // and recreate the pages, which is how theme, font and finished changes reach them.
            if (object.getClass().getName().equals(QuestionFragment.class.getName())
                    || object.getClass().getName().equals(QuestionFragment.class.getName())) {
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }
    }

    /**
     * Background ticker. It never touches views itself; it only posts messages to the handler.
     */
    public class TimerThread extends Thread {
        @Override
        public void run() {
            do {
                try {
                    Thread.sleep(1000);
                    Message message = new Message();
                    message.what = msgTick;
                    handler.sendMessage(message);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (remainingMillis > 0 && !finished);
            // If the loop ended because remainingMillis ran out rather than because of finished,
            // time-up is posted exactly once.
            if (!finished) {
                Message message = new Message();
                message.what = msgTimeUp;
                handler.sendMessage(message);
            }
        }
    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int selectedIndex) {
            // Updates currentIndex before showing, so the previous and next buttons step from the
            // selected page.
            currentIndex = selectedIndex;
            showQuestion(currentIndex);
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }
    }

    /**
     * Advances one page after 500 ms through the handler's case 1.
     */
    public void scheduleNext() {
        Message message = new Message();
        message.what = 1;
        handler.sendMessageDelayed(message, 500);
    }

    /**
     * Reloads questionWebView 200 ms after content is loaded, through msgReload.
     */
    public void scheduleReload() {
        Message message = new Message();
        message.what = msgReload;
        handler.sendMessageDelayed(message, 200);
    }

    /**
     * ViewPager does not call onPageSelected when the initial item is already 0, so the first
     * question, if any, is shown directly.
     */
    private void setupPager(int startIndex) {
        viewPager = (ViewPager) findViewById(R.id.vPager);
        pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The listener is attached before setCurrentItem, so a non-zero start index is shown
        // through onPageSelected.
        viewPager.setOnPageChangeListener(new PageChangeListener());
        viewPager.setCurrentItem(startIndex);
        if (startIndex == 0 && questionCount > 0) {
            showQuestion(startIndex);
        }
    }

    private void showQuestion(int index) {
        // Shows a 1-based position, for example "3/61".
        pageIndexText.setText((index + 1) + "/" + questionCount);

        if (questions.get(index).getLinkId() != -1) {
            itemLayout.setVisibility(View.VISIBLE);
            // Consecutive questions of the same group share a link id, so the stem is queried and
            // loaded only when the group changes.
            if (lastQuestionId != questions.get(index).getLinkId()) {
                lastQuestionId = questions.get(index).getLinkId();
                Cursor cursor = null;
                String content = "";
                try {
                    // Takes the topquestion of the first row whose quesid equals the link id. If
                    // nothing is found, content stays empty.
                    String query = "select topquestion from  exam  where quesid =" + lastQuestionId;
                    cursor = database.rawQuery(query, null);

                    if (cursor.moveToFirst()) {
                        content = cursor.getString(cursor.getColumnIndex("topquestion"));
                    }
                } catch (Exception e) {
                } finally {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                        }
                    }
                }

                // Removes that exact numbering span from the stem body.
                content = content.replace("<span style=\"color:#000000; \"> 1、</span>", "");
                // Rewrites the fixed image prefix in the stem to a host built from
                // AppConfig.baseUrl, with "img." inserted after the scheme.
                content = content.replace("http://content.example/", AppConfig.baseUrl.replace("http://", "http://img."));
                // Trailing breaks add blank space below the stem.
                content += "<br><br><br>";

                htmlContent = content;

                String backgroundColor;
                // The same two background colours are used in applyTheme, so a theme switch
                // re-renders the stem to match.
                if (AppConfig.nightMode) {
                    backgroundColor = "#0076a9";
                } else {
                    backgroundColor = "#ffffff";
                }

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                    // Sent as base64, so '+' stays '+' and a '#' (as in the colour) does not end the page.
                    questionWebView.loadData(Base64.encodeToString(buildHtml(content, backgroundColor).getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
                } else {
                    // URLEncoder turns spaces into '+', and replaceAll turns them back into
                    // spaces. A literal '+' is already encoded as "%2B", so it is unaffected.
                    questionWebView.loadData(URLEncoder.encode(buildHtml(content, backgroundColor)).replaceAll("\\+", " "), "text/html; charset=utf-8", "utf-8");
                }
                scheduleReload();
            }
        } else {
            // Standalone questions hide the stem area entirely. lastQuestionId is kept, so
            // returning to the same group does not reload it.
            itemLayout.setVisibility(View.GONE);
        }
    }

    private void applyTheme(boolean nightMode) {
        if (nightMode) {
            ((ImageButton) findViewById(R.id.nightmode)).setImageResource(R.drawable.ico_day_sun);
            ((RelativeLayout) findViewById(R.id.page)).setBackgroundColor(getResources().getColor(R.color.bg_page_night));
        } else {
            ((ImageButton) findViewById(R.id.nightmode)).setImageResource(R.drawable.ico_day_moon);
            ((RelativeLayout) findViewById(R.id.page)).setBackgroundColor(getResources().getColor(R.color.bg_page_sunny));
        }
        // Re-renders only when a WebView exists and a stem has been shown. This is what lets the
        // call in onCreate skip the reload.
        if (questionWebView != null && !htmlContent.equals("")) {
            String backgroundColor;
            if (nightMode) {
                backgroundColor = "#0076a9";
            } else {
                backgroundColor = "#ffffff";
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                questionWebView.loadData(Base64.encodeToString(buildHtml(htmlContent, backgroundColor).getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
            } else {
                questionWebView.loadData(URLEncoder.encode(buildHtml(htmlContent, backgroundColor)).replaceAll("\\+", " "), "text/html; charset=utf-8", "utf-8");
            }
            scheduleReload();
        }
    }

    private String padTwoDigits(String timeString) {
        // Pads single digits: "5" becomes "05", and "12" is returned unchanged.
        if (timeString.length() == 1) {
            return "0" + timeString;
        }
        return timeString;
    }

    public void confirmExit() {
        // Asks before leaving. Cancel only closes the dialog, and the exam keeps running.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("确定要退出考试吗？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Once loaded, closes the database and empties the list before finishing. After
                // this, database is null. While loading, the loader still uses both, and
                // msgLoaded closes the database. finished ends the TimerThread loop, so no
                // time-up follows.
                finished = true;
                if (loaded && database != null) {
                    database.close();
                    database = null;

                }
                if (loaded && questions != null) {
                    questions.clear();
                    questions = null;
                }
                finish();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    public void showPreviousQuestion() {
        // Moving the pager triggers onPageSelected, which updates currentIndex and the stem.
        if (currentIndex > 0) {
            viewPager.setCurrentItem(currentIndex - 1);
        } else {
            showToast("这是第一题！");
        }
    }

    @SuppressLint("NewApi")
    public void showNextQuestion() {
        // Stops at questionCount - 1, so with zero questions both directions only show a toast.
        if (currentIndex < questionCount - 1) {
            viewPager.setCurrentItem(currentIndex + 1);
        } else {
            showToast("这是最后一题！");
        }
    }

    public void showAnswerSheet(Context context, View anchorView) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.popup_exam, null, false);
        // A full-screen, focusable popup showing one cell per question from ExamItemAdapter.
        final PopupWindow popupWindow = new PopupWindow(dialogView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        popupWindow.setAnimationStyle(R.style.PopupAnimation_alpha);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);

        GridView gridView = (GridView) dialogView.findViewById(R.id.examitem);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Seven cells per row, so 61 questions take 9 rows.
        gridView.setNumColumns(7);
        gridView.setAdapter(new ExamItemAdapter(this, questions));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popupWindow.dismiss();
                // Jumping the pager fires onPageSelected, which refreshes the counter and the
                // stem.
                viewPager.setCurrentItem(position);
            }
        });
        // Any touch reaching the popup's root view dismisses it. Returning false lets the touch
        // continue to other handlers.
        dialogView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                popupWindow.dismiss();
                return false;
            }
        });
        dialogView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    popupWindow.dismiss();
                }
                // Consumes every key while the popup has focus; only back dismisses it.
                return true;
            }
        });
    }

    private String buildHtml(String topQuestion, String backgroundColor) {
        // The viewport meta disables zoom, images are limited to the page width, and the body gets
        // a line height of 1.5 on the given background colour.
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> <style>img{max-width: 100%; width:auto; height:auto;}.bak{line-height:1.5; background-color:" +
                backgroundColor + "}</style></head><body class=\"bak\">" + topQuestion + "</body></html>";
    }

    public Bitmap scaleBitmap(Bitmap bitmap, int height, int width) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // Scales each axis independently. For example, a 200×100 bitmap scaled to width 100 and
        // height 50 uses 0.5 on both axes.
        float scaleWidth = ((float) width) / bitmapWidth;
        float scaleHeight = ((float) height) / bitmapHeight;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
        // If createBitmap returns null, the unscaled input is returned instead.
        if (null != scaledBitmap) {
            return scaledBitmap;
        }
        return bitmap;
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showConfirmDialog(Context context, View anchorView, String message, int style) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.popup_dialog, null, false);
        // A full-screen popup. A touch on its root dismisses it without submitting.
        final PopupWindow popupWindow = new PopupWindow(dialogView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);

        dialogView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                popupWindow.dismiss();
                return false;
            }
        });

        popupWindow.setAnimationStyle(R.style.PopupAnimation_alpha);
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);

        ((Button) dialogView.findViewById(R.id.btnOk)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // OK always submits through msgSubmit, whatever message the popup showed.
                Message submitMessage = new Message();
                submitMessage.what = msgSubmit;
                handler.sendMessage(submitMessage);
                popupWindow.dismiss();
            }
        });

        Button backButton = (Button) dialogView.findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        ((ImageView) dialogView.findViewById(R.id.ivCancel)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        ((TextView) dialogView.findViewById(R.id.content)).setText(message);

        // Style 1 shows the back button and style 2 hides it. Any other value leaves it as the
        // layout defines.
        if (style == 1) {
            backButton.setVisibility(View.VISIBLE);
        } else if (style == 2) {
            backButton.setVisibility(View.GONE);
        }
    }

    public void showFontPopup(Context context, View anchorView) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.popup_fontmode, null, false);
        // A popup sized to its content, offering four text sizes.
        final PopupWindow popupWindow = new PopupWindow(dialogView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.PopupAnimation_alpha);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
        dialogView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    popupWindow.dismiss();
                }
                // Consumes every key while the popup has focus; only back dismisses it.
                return true;
            }
        });

        Button smallButton = (Button) dialogView.findViewById(R.id.btn_small);
        Button mediumButton = (Button) dialogView.findViewById(R.id.btn_middle);
        Button bigButton = (Button) dialogView.findViewById(R.id.btn_big);
        Button hugeButton = (Button) dialogView.findViewById(R.id.btn_huge);

        smallButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The four buttons map to sizes 14, 16, 18 and 22, passed to saveFontSize.
                saveFontSize(14);
                popupWindow.dismiss();
            }
        });

        mediumButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveFontSize(16);
                popupWindow.dismiss();
            }
        });

        bigButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveFontSize(18);
                popupWindow.dismiss();
            }
        });

        hugeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveFontSize(22);
                popupWindow.dismiss();
            }
        });
    }

    private void saveFontSize(float size) {
        // Updates AppConfig.fontSize, persists it as "fontsize" in the "myflag" preferences, then
        // rebuilds pages so new fragments use it. pagerAdapter must exist, which the font button's
        // guard ensures.
        AppConfig.fontSize = size;
        SharedPreferences sp = getSharedPreferences("myflag", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat("fontsize", size);
        editor.commit();
        pagerAdapter.notifyDataSetChanged();
    }

    public long saveResult(String category, String score, String time, String date, String answers) {
        ContentValues values = new ContentValues();
        values.put("class", category);
        values.put("score", score);
        values.put("time", time);
        values.put("datetime", date);
        values.put("data", answers);
        // Returns the new row id, or -1 if SQLiteDatabase.insert fails. database must still be
        // open, which holds while the exam screen is in use.
        return database.insert("examresult3", null, values);
    }
}
