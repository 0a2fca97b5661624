/*
 * Robolectric tests of the notes and replies under questions: each test seeds users and replies on
 * the test server, launches the app, drives its screens through the TestApp helpers and polls with
 * runUntil until background loads reach the adapters it reads. openQuestion reaches the practice
 * screen by searching a question id, exe reads one column of the on-device question table, and
 * contents flattens reply lists for order and membership checks. Tests that need the paid features
 * set the myflag preferences through paid before tapping.
 */
package com.solnerel.kaoshi.kjcj;

import static com.solnerel.kaoshi.kjcj.AccountTest.*;
import static com.solnerel.kaoshi.kjcj.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solnerel.bbs.Page_BBSReply;
import com.solnerel.bbs.Page_Login;
import com.solnerel.xlv.XListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.ui.BbsReplyAdapter;
import app.ui.ReplyAdapter;
import app.util.MessageLoadTask;
import model.BbsReply;
import server.AppServer;
import ui.AppConfig;

/** Notes and replies under a question, the forum page, error reports and the notes sync. */
@RunWith(RobolectricTestRunner.class)
public class RepliesTest {

  /** The chapter tab's search with a question's id opens it on the practice screen. */
  static Page_Topic openQuestion(MainActivity main, int quesid) {
    ((EditText) main.findViewById(R.id.text)).setText("" + quesid);
    // Each step waits on the one before: the search starts Page_Topic, next picks that activity
    // up, and the list view is polled for up to 60 s because the question page may not have built
    // it yet.
    tap(main, R.id.Button_search);
    Page_Topic topic = next(main, Page_Topic.class);
    assertTrue(runUntil(() -> topic.findViewById(R.id.itemlist) != null, 60000));
    return topic;
  }

  /**
   * Reads the exe value of one question from the exam table on the device. The first row is read
   * without checking moveToFirst, so the question must exist in exam; the tests use it to see
   * whether posting or syncing a note changed that value.
   */
  static int exe(int quesid) {
    SQLiteDatabase db = AppConfig.openDatabase(RuntimeEnvironment.getApplication());
    Cursor c = db.rawQuery("select exe from exam where quesid=" + quesid, null);
    c.moveToFirst();
    int exe = c.getInt(0);
    c.close();
    db.close();
    return exe;
  }

  /**
   * Keeps the replies' order, so tests can check both membership and newest-first position.
   */
  static List<String> contents(List<BbsReply> replies) {
    List<String> out = new ArrayList<>();
    for (BbsReply r : replies) out.add(r.getContent());
    return out;
  }

  @Test
  public void practiceAnswerLoadsTheRepliesAndANoteIsPosted() {
    AppServer.User other = seed("13700000011", "热心考友", "pass123", 0);
    server.addReply("kjcj", "10007", other.id, "可比性说的是同一企业不同时期。");
    seed("13700000012", "记笔记", "pass123", 1);
    MainActivity main = launch();
    Page_Topic topic = openQuestion(main, 10007);
    // The adapter's items list is kept by reference and polled below, so the assertions depend on
    // the adapter filling this same list rather than swapping in a new one.
    List<BbsReply> replies = ((BbsReplyAdapter) ((ListView) topic.findViewById(R.id.itemlist)).getAdapter()).items;
    tap(topic, R.id.radioButtonA); // a wrong answer shows the explanation and the replies
    // Only the seeded reply exists yet, so exactly one row is expected once the wrong answer
    // triggers the load.
    assertTrue(runUntil(() -> replies.size() == 1, 60000));
    assertEquals("热心考友", replies.get(0).getUserName());
    assertEquals(1, replies.get(0).getNoteType()); // 网友笔记

    tap(topic, R.id.submitBtn); // not signed in
    next(topic, Page_Login.class);
    signIn(main, "13700000012", "pass123");
    // After signing in, the same button opens the note popup instead of the login screen.
    tap(topic, R.id.submitBtn);
    ((EditText) popup().getContentView().findViewById(R.id.contentTxt)).setText("我的笔记：一致性");
    click(popup().getContentView(), R.id.btnOk);
    // The new note is placed ahead of the seeded one, so the list grows to two with the note at
    // index zero.
    assertTrue(runUntil(() -> replies.size() == 2, 60000));
    assertEquals("我的笔记：一致性", replies.get(0).getContent());
    // The server's newest stored reply belongs to the signed-in user, tying the post to
    // AppConfig.userId.
    assertEquals(AppConfig.userId, server.replies.get(server.replies.size() - 1).userId);
    // Posting also sets the question's exe column to 99 in the local database.
    assertEquals(99, exe(10007));
  }

  /** payapp and a future end date, set by the test itself (nothing in the app or server does). */
  static void paid(Activity a) {
    a.getSharedPreferences("myflag", 0).edit().putBoolean("payapp", true).putString("qixiandate", "2099-12-31").commit();
  }

  @Test
  public void examReviewLoadsTheQuestionsRepliesAndSendsAnErrorReport() {
    AppServer.User other = seed("13700000013", "复习中", "pass123", 1);
    server.addReply("kjcj", "10001", other.id, "考试时也要注意可比性。");
    MainActivity main = launch();
    paid(main);
    SQLiteDatabase db = AppConfig.openDatabase(main);
    // One saved exam result row with class 1 is enough for the records screen to show a first row
    // to click.
    db.execSQL("insert into examresult3 (class, score, time, datetime, data) values (1, 0, '0:10:00', '2026年01月01日 10:00:00', '1,2')");
    db.close();
    tap(main, R.id.record); // right menu: exam records
    Page_ExamRecord3 records = next(main, Page_ExamRecord3.class);
    ListView list = records.findViewById(R.id.itemlist);
    // Clicks position 0, the inserted record, which opens the review screen for that exam.
    list.performItemClick(list.getChildAt(0), 0, 0);
    Page_Exam3 exam = next(records, Page_Exam3.class);
    assertTrue(runUntil(() -> exam.findViewById(R.id.itemlist) != null, 60000));
    List<BbsReply> replies = ((BbsReplyAdapter) ((ListView) exam.findViewById(R.id.itemlist)).getAdapter()).items;
    // The reply list may fill after the screen shows, so membership is polled rather than checked
    // once.
    assertTrue(runUntil(() -> contents(replies).contains("考试时也要注意可比性。"), 60000));

    tap(exam, R.id.btnjiucuo);
    View report = popup().getContentView();
    ((EditText) report.findViewById(R.id.contentTxt)).setText("选项B有错别字");
    ((EditText) report.findViewById(R.id.contact)).setText("QQ 12345");
    // The report reaches the server asynchronously; the wait ends when exactly one report has
    // arrived.
    click(report, R.id.btnOk);
    assertTrue(runUntil(() -> server.errorReports.size() == 1, 60000));
    AppServer.ErrorReport e = server.errorReports.get(0);
    // The report carries the id of the question on screen, here 10001, not an id typed by the
    // user.
    assertEquals("10001", e.quesid);
    assertEquals("选项B有错别字", e.content);
    // The contact as sent is the device serial, a full-width colon, a space and the typed text.
    assertEquals(AppConfig.getDeviceSn(main) + "： QQ 12345", e.contact);
  }

  /**
   * Sends only a DOWN at fromY and an UP at toY at the same x, with no MOVE between, leaving the
   * list's own touch handling to treat the gap as a pull; 100 to 600 is used as a pull to refresh.
   */
  static void pull(ListView list, float fromY, float toY) {
    list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, fromY, 0));
    list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, toY, 0));
  }

  /** The XListView's footer ("点击加载更多"), tapped. */
  static void loadMore(ListView list) {
    ListAdapter a = list.getAdapter();
    // The XListView's adapter wraps the replies with header and footer views, so the last
    // position, getCount() - 1, is the footer; clicking the returned view asks for the next page.
    a.getView(a.getCount() - 1, null, list).performClick();
  }

  @Test
  public void forumPagesPostsAndLosesADeletedReply() {
    AppServer.User other = seed("13700000014", "论坛常客", "pass123", 0);
    // Thirteen replies are one more than a page of twelve, so paging must fetch a second page
    // holding just one.
    for (int i = 1; i <= 13; i++) server.addReply("kjcj", "10002", other.id, "第" + i + "楼");
    seed("13700000015", "发帖人", "pass123", 1);
    MainActivity main = launch();
    signIn(main, "13700000015", "pass123");
    Page_Topic topic = openQuestion(main, 10002);
    tap(topic, R.id.radioButtonA); // wrong: the explanation and its "more" button show
    tap(topic, R.id.morebbs);
    Page_BBSReply forum = next(topic, Page_BBSReply.class);
    XListView list = forum.findViewById(R.id.itemlist);
    ReplyAdapter replies = (ReplyAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    // The first page shows the twelve newest, with reply 13 at the top.
    assertTrue(runUntil(() -> replies.getCount() == 12, 60000));
    assertEquals("第13楼", replies.getItem(0).getContent());
    loadMore(list);
    assertTrue(runUntil(() -> replies.getCount() == 13, 60000));
    // The second page appends the single oldest reply at index 12.
    assertEquals("第1楼", replies.getItem(12).getContent());
    loadMore(list);
    // A third load finds nothing and reports it with a toast rather than a change in count.
    assertTrue(runUntil(() -> "没有更多数据了！".equals(ShadowToast.getTextOfLatestToast()), 60000));

    ((EditText) forum.findViewById(R.id.contentTxt)).setText("楼主说得对");
    tap(forum, R.id.submitBtn);
    // Posting reloads the first page: the count is back to twelve and the new post leads.
    assertTrue(runUntil(() -> replies.getCount() == 12 && "楼主说得对".equals(replies.getItem(0).getContent()), 60000));
    // The post's id is kept to match it against the practice screen's note list.
    int mine = replies.getItem(0).getId();
    assertEquals(AppConfig.userId, replies.getItem(0).getUserId());

    // The practice screen lists one's own notes first, with a delete button.
    Page_Topic again = openQuestion(main, 10002);
    ListView notes = again.findViewById(R.id.itemlist);
    assertTrue(runUntil(() -> notes.getAdapter().getCount() > 0, 60000));
    BbsReply first = (BbsReply) notes.getAdapter().getItem(0);
    // The user's own note comes first on the practice screen, so index 0 is the forum post just
    // made.
    assertEquals(mine, first.getId());
    // The delete button lives inside the row view, so the row is built from the adapter and its
    // button clicked directly.
    click(notes.getAdapter().getView(0, null, notes), R.id.btn_delone);
    assertTrue(runUntil(() -> "删除成功！".equals(ShadowToast.getTextOfLatestToast()), 60000));

    pull(list, 100, 600); // pull to refresh
    // After the refresh the first page again begins with reply 13 and holds twelve rows.
    assertTrue(runUntil(() -> replies.getCount() == 12 && "第13楼".equals(replies.getItem(0).getContent()), 60000));
    // The deleted post is gone from the whole refreshed list, not just from its top.
    assertFalse(contents(replies.replies).contains("楼主说得对"));
  }

  @Test
  public void notesSyncIsBehindVipAndMarksTheServersNotesOncePerVersion() {
    AppServer.User me = seed("13700000016", "笔记多", "pass123", 1);
    server.addReply("kjcj", "10005", me.id, "第五题笔记");
    MainActivity main = launch();
    tap(main, R.id.Button_biji);
    next(main, Page_Login.class); // signed out
    signIn(main, "13700000016", "pass123");
    tap(main, R.id.Button_biji);
    // Signed in without payment, the tap shows the permission popup and starts no activity.
    assertEquals("开启权限", ((TextView) popup().getContentView().findViewById(R.id.btnBack)).getText().toString());
    assertNull(shadowOf(main).getNextStartedActivity());

    paid(main);
    tap(main, R.id.Button_biji);
    // Once paid, the tap syncs the notes and then opens the practice screen in mode 30; the wait
    // allows up to 60 s for the sync.
    Page_Topic notes = follow(main, Page_Topic.class, 60000);
    assertEquals(30, notes.getIntent().getIntExtra("mode", 0));
    // Only the question with a server note, 10005, gets exe 99; 10006, with none yet, stays 0.
    assertEquals(99, exe(10005));
    assertEquals(0, exe(10006));
    // The biji89 flag in myflag records that the sync has run.
    assertTrue(main.getSharedPreferences("myflag", 0).getBoolean("biji89", false));
    // A note added on the server afterwards is not fetched by the next tap while that flag is set.
    server.addReply("kjcj", "10006", me.id, "第六题笔记");
    tap(main, R.id.Button_biji);
    follow(main, Page_Topic.class, 60000);
    assertEquals(0, exe(10006)); // synced once for this version
  }

  @Test
  public void messageLoadTaskFillsItsAdapterFromTheServer() {
    AppServer.User other = seed("13700000017", "留言者", "pass123", 0);
    server.addReply("kjcj", "10100", other.id, "旧留言");
    server.addReply("kjcj", "10100", other.id, "新留言");
    MainActivity main = launch();
    ReplyAdapter adapter = new ReplyAdapter(main, new ArrayList<BbsReply>());
    // MessageLoadTask fetches one page (pageid 0, twelve items) for question 10100 from the
    // server's reply endpoint and fills the adapter it was given.
    new MessageLoadTask(adapter).execute(AppConfig.baseUrl + "api/GetReplyData?pageid=0&itemnum=12&appid=kjcj&quesid=10100");
    assertTrue(runUntil(() -> adapter.getCount() == 2, 60000));
    // Replies come back newest first, so the second one added leads.
    assertEquals(Arrays.asList("新留言", "旧留言"), contents(adapter.replies));
    assertEquals("留言者", adapter.getItem(0).getUserName());
    // A reply loaded this way has note type 1, the same as the notes on the practice screen.
    assertEquals(1, adapter.getItem(0).getNoteType());
  }
}
