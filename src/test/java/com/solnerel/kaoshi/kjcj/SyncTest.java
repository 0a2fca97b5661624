/*
 * Robolectric tests that drive the app against the shared AppServer held in TestApp.server,
 * covering question-bank deletions and change lists, start-up config, the app-update download, the
 * outline tab's cache, cloud backup and restore, the recommended-app list and phone switch. Tests
 * begin through TestApp.device, start or the imported launch helper, act through taps and popup
 * clicks, then wait with runUntil for a toast, a popup or a request count before checking the
 * database, the "myflag" preferences or the server's records. The helpers at the top open their
 * own database handle on each call. Because the server object outlives each test, resetServer
 * restores the parts the tests change.
 */
package com.solnerel.kaoshi.kjcj;

import static com.solnerel.kaoshi.kjcj.AccountTest.*;
import static com.solnerel.kaoshi.kjcj.RepliesTest.paid;
import static com.solnerel.kaoshi.kjcj.Screens.shown;
import static com.solnerel.kaoshi.kjcj.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.idunnololz.widgets.AnimatedExpandableListView;
import com.solnerel.recommend.recommend;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.payment.PayConfig;
import app.ui.SyncQuestionsTask;
import server.AppServer;
import ui.AppConfig;

/** Question-bank updates, remote config, outline, backup, recommended apps and phone switch. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

  /**
   * Opens a database handle, reads how many rows the query returns from the cursor, then closes
   * both, so it can be called over and over inside runUntil polling without leaving handles open.
   */
  static int count(String sql) {
    SQLiteDatabase db = AppConfig.openDatabase(RuntimeEnvironment.getApplication());
    Cursor c = db.rawQuery(sql, null);
    int n = c.getCount();
    c.close();
    db.close();
    return n;
  }

  /**
   * Runs one write statement on its own handle; tests use it to set answers before the app acts or
   * to wipe them as a new phone would.
   */
  static void sql(String sql) {
    SQLiteDatabase db = AppConfig.openDatabase(RuntimeEnvironment.getApplication());
    db.execSQL(sql);
    db.close();
  }

  /**
   * The preferences file whose keys the tests assert on, such as tikuversion, payver, payapp and
   * donenum entries; mode 0 is Context.MODE_PRIVATE.
   */
  static SharedPreferences flag() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("myflag", 0);
  }

  /**
   * True only when the latest popup exists, is showing and its content text equals the given text
   * exactly; a dismissed popup or different text gives false.
   */
  static boolean popupSays(String text) {
    return popup() != null && popup().isShowing()
        && text.equals(((TextView) popup().getContentView().findViewById(R.id.content)).getText().toString());
  }

  /**
   * Counts logged requests whose line contains the path, so a test can take a count before an
   * action and wait for it to grow.
   */
  static long requests(String path) {
    return server.requestLog.stream().filter(r -> r.contains(path)).count();
  }

  /**
   * Depth-first search of a view tree for the first view of the given class, the root included;
   * returns null when no view matches.
   */
  @SuppressWarnings("unchecked")
  static <T extends View> T find(View v, Class<T> type) {
    if (type.isInstance(v)) return (T) v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        T found = find(((ViewGroup) v).getChildAt(i), type);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** Puts back what a test changed on the shared server. */
  @After
  public void resetServer() {
    server.deletions.clear();
    server.delVersion = 0;
    server.changes.clear();
    // putAll overwrites the keys a test changed with a new server's defaults, but a key that only
    // a test added stays in the map.
    server.config.putAll(new AppServer().config);
    // Only the second outline entry is restored, the one whose content the outline test rewrites.
    server.outline.get(1).content = new AppServer().outline.get(1).content;
  }

  @Test
  public void questionBankDeletionsPromptOnceAndApply() {
    TestApp.device();
    // Stages a deletion for question 10003 of table exam, which the test later expects to be gone
    // from the database.
    server.addDeletion(90, 10003, "exam");
    server.delVersion = 91; // the bank moved on after its last deletion
    MainActivity main = TestApp.start();
    // The limit is fake time: 60000 ms in 50 ms steps is at most 1201 checks, each with a 5 ms
    // real sleep for background threads.
    assertTrue(runUntil(() -> popupSays("发现题库有题目更新，是否马上更新？"), 60000));
    click(popup().getContentView(), R.id.btnBack); // 更新题库
    assertTrue(runUntil(() -> toastSays("成功更新1条考题！"), 60000));
    assertEquals(0, count("select * from exam where quesid=10003"));
    // The stored version is 91, the bank's current version, not 90 from the deletion itself, so
    // the next check finds nothing newer.
    assertEquals(91, flag().getInt("tikuversion", 0));

    // The second start must make a new deletion request before the popup's absence means anything,
    // so the count is taken first.
    long checks = requests("zydata/tikudel/tikukjcj.htm");
    Robolectric.buildActivity(MainActivity.class).setup(); // the next start is up to date
    assertTrue(runUntil(() -> requests("zydata/tikudel/tikukjcj.htm") > checks, 60000));
    // Gives a popup that might follow the request 1000 ms of fake time to appear before asserting
    // it did not.
    settle(1000);
    assertFalse(popupSays("发现题库有题目更新，是否马上更新？"));
  }

  /**
   * Builds one row of the server's change list; LinkedHashMap keeps the keys in kv's order, and
   * only version, exe, quesid and question vary between rows.
   */
  static Map<String, String> change(String version, String exe, String quesid, String question) {
    Map<String, String> c = new LinkedHashMap<>();
    String[] kv = {"version", version, "tablename", "exam", "exe", exe, "zhangjie", "101", "quesid", quesid,
        "bankid", "1", "linkid", "-1", "fatherid", "101", "mode", "1", "answer", "1", "myanswer", "-1", "fav", "0",
        "modename", "单选题", "topquestion", "", "question", question, "qa", "甲", "qb", "乙", "qc", "丙", "qd", "丁",
        "explan", "解析"};
    // Reads kv two at a time: kv[i] is the key and kv[i + 1] its value.
    for (int i = 0; i < kv.length; i += 2) c.put(kv[i], kv[i + 1]);
    return c;
  }

  @Test
  public void syncQuestionsAppliesTheChangeList() {
    TestApp.device();
    // The three rows use exe 1, 2 and 3, checked below as an edit of 10004, an insert of 19999 and
    // the removal of 10006.
    server.changes.add(change("95", "1", "10004", "改过的题干"));
    server.changes.add(change("96", "2", "19999", "新增的题"));
    server.changes.add(change("96", "3", "10006", ""));
    MainActivity main = TestApp.start();
    // The user's answer is set after start so the assertion below can show that editing the
    // question text keeps it.
    sql("update exam set myanswer=2 where quesid=10004");
    // Runs the task directly on the change-list URL built from baseUrl and appId, not through the
    // start-up check.
    new SyncQuestionsTask(main).execute(AppConfig.baseUrl + "zydata/tikuchange/tiku" + AppConfig.appId + ".htm");
    assertTrue(runUntil(() -> toastSays("成功更新3条考题！"), 60000));
    assertEquals(1, count("select * from exam where quesid=10004 and question='改过的题干' and myanswer=2"));
    assertEquals(1, count("select * from exam where quesid=19999 and question='新增的题'"));
    assertEquals(0, count("select * from exam where quesid=10006"));
    // tikuversion ends at 96, the highest version in the list, while the toast counts all 3 rows.
    assertEquals(96, flag().getInt("tikuversion", 0));
  }

  @Test
  public void startUpConfigLandsInPrefsAndSettings() {
    TestApp.device();
    server.config.put("qq", "123456789");
    server.config.put("ad", "101");
    server.config.put("payver", "2");
    // Taken before start, so the wait below sees the config being fetched again.
    long before = requests("coupon.example/data/kjcj/yun20190118.xml");
    MainActivity main = TestApp.start();
    // MainActivity reads the config again 3 s after start while the price list is the default one.
    assertTrue(runUntil(() -> requests("coupon.example/data/kjcj/yun20190118.xml") > before, 60000));
    settle(1000);
    SharedPreferences flag = flag();
    // priceinfo is not put by this test, so both the preference and PayConfig.vipPlanList are
    // compared with the server's default value.
    assertEquals(server.config.get("priceinfo"), flag.getString("priceinfo", null));
    assertEquals(server.config.get("priceinfo"), PayConfig.vipPlanList);
    assertEquals("123456789", flag.getString("ServiceQQ", null));
    assertEquals("123456789", AppConfig.serviceQq);
    assertEquals(101, AppConfig.adType);
    assertEquals(2, flag.getInt("payver", 0));
    assertEquals(2, PayConfig.vipLevel);
    assertEquals("http://questionbank.example/", flag.getString("httpurl", null));
    assertEquals("开通VIP后可使用全部题目与解析\n\r如有疑问请联系客服QQ", PayConfig.orderNote);
  }

  @Test
  public void newerAppVersionOffersTheUpdateThatDownloadsAndInstalls() throws Exception {
    TestApp.device();
    // Version 90 and name 8.1 are what the update dialog is expected to report.
    server.config.put("version", "90");
    server.config.put("versionname", "8.1");
    // The notes use *#68#* between items, which the dialog message shows as a CRLF break, as
    // asserted below.
    server.updateNotes = "1.新增考点*#68#*2.修复问题";
    Page_Index index = Robolectric.buildActivity(Page_Index.class).setup().get();
    // Waits up to 2000 ms of fake time for the privacy popup before the two clicks.
    runUntil(() -> popup() != null && popup().isShowing(), 2000);
    click(popup().getContentView(), R.id.btnOk); // privacy: agree
    click(popup().getContentView(), R.id.btnOk); // permissions: open
    shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(index.permissions);
    // {0, 0, 0} is three PackageManager.PERMISSION_GRANTED values, one per permission asked.
    index.onRequestPermissionsResult(Page_Index.REQUEST_CODE, index.permissions, new int[] {0, 0, 0});
    assertTrue(runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && "升级提示".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 60000));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    String message = shadowOf(dialog).getMessage().toString();
    assertTrue(message, message.contains("[新的版本]：8.1") && message.contains("1.新增考点\r\n2.修复问题"));

    // The installed app and the downloaded package carry the same signature.
    PackageManager pm = index.getPackageManager();
    // The same signature array goes on the installed package here and on the downloaded archive's
    // info below.
    Signature[] signed = {new Signature("0123456789abcdef")};
    // getInternalMutablePackageInfo edits the shadow's record of the installed package in place.
    shadowOf(pm).getInternalMutablePackageInfo(index.getPackageName()).signatures = signed;
    // Drains every activity started so far so that the next one found is the install intent.
    while (shadowOf(index).getNextStartedActivity() != null) { }
    // Runs the pending main-looper tasks before the dialog button is clicked.
    shadowOf(Looper.getMainLooper()).idle();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 直接下载
    shadowOf(Looper.getMainLooper()).runOneTask(); // its listener: the download starts
    File apk = null;
    // Up to 2000 polls with 5 ms real sleeps, about 10 s of wall time, because the download thread
    // runs in real time while the looper is not advanced.
    for (int i = 0; i < 2000 && apk == null; i++) { // the download thread writes it; the looper waits
      File[] found = new File(AppConfig.dataPath).listFiles((d, name) -> name.endsWith(".apk"));
      if (found != null && found.length > 0) apk = found[0];
      else Thread.sleep(5);
    }
    assertNotNull(apk);
    PackageInfo archive = new PackageInfo();
    archive.packageName = index.getPackageName();
    archive.signatures = signed;
    // Registered only once the file exists, since archive info is keyed by the APK's absolute
    // path.
    shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
    assertTrue(runUntil(() -> shadowOf(index).peekNextStartedActivity() != null, 60000));
    Intent install = shadowOf(index).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals(apk.getCanonicalPath(), install.getData().getPath());
    // ISO-8859-1 maps each byte to one char; a ZIP archive, which an APK is, starts with the bytes
    // PK.
    assertTrue(new String(Files.readAllBytes(apk.toPath()), "ISO-8859-1").startsWith("PK"));
  }

  @Test
  public void outlineTabCachesTheListAndASectionIsFetchedOnce() {
    MainActivity main = launch();
    server.outline.get(1).content = "<p>会计是以货币为主要计量单位，资产=负债+所有者权益。</p>"; // 第一节
    tap(main, R.id.btn4);
    settle(100);
    // Found by class anywhere under the tab container.
    AnimatedExpandableListView list = find(main.findViewById(R.id.realtabcontent), AnimatedExpandableListView.class);
    ExpandableListAdapter outline = list.getExpandableListAdapter();
    // Two groups are expected once the list request has been answered.
    assertTrue(runUntil(() -> outline.getGroupCount() == 2, 60000));
    assertEquals("第一章 会计概述", ((TextView) outline.getGroupView(0, false, null, list).findViewById(R.id.title)).getText());
    SharedPreferences cache = main.getSharedPreferences("dagangdata", 0);
    // The list is cached under the key DagangVersion_1 with the value AppConfig.dagangVersion.
    assertEquals(AppConfig.dagangVersion, cache.getInt("DagangVersion_1", 0));
    // The request count before leaving and returning; an unchanged count after the return shows
    // the list came from the cache.
    long lists = requests("api/DagangList");
    tap(main, R.id.btn1);
    tap(main, R.id.btn4); // back on the tab: read from the cache
    settle(100);
    assertEquals(lists, requests("api/DagangList"));

    // Looked up again after the tab switch rather than reusing the earlier reference.
    list = find(main.findViewById(R.id.realtabcontent), AnimatedExpandableListView.class);
    // Clicking the group view at flat position 0 expands group 0; the 1000 ms settle lets the
    // animated expand finish.
    list.performItemClick(list.getExpandableListAdapter().getGroupView(0, false, null, list), 0, 0); // expand
    settle(1000);
    assertTrue(list.isGroupExpanded(0));
    assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
    long infos = requests("api/DagangInfo");
    // With group 0 expanded, flat position 1 is that group's first child.
    list.performItemClick(null, 1, 0); // 第一节
    Page_Daganginfo section = next(main, Page_Daganginfo.class);
    // The section's row, classid 1011, is stored once the section has been fetched.
    assertTrue(runUntil(() -> count("select * from dagang where classid=1011") == 1, 60000));
    assertEquals(1, count("select * from dagang where classid=1011 and content like '<p>会计是以货币%'"));
    assertTrue(shown(section.webView).contains("会计是以货币为主要计量单位，资产=负债+所有者权益。"));
    // Opening the same section again must show the content without a new request, so DagangInfo is
    // requested exactly once in all.
    list.performItemClick(null, 1, 0);
    Page_Daganginfo again = next(main, Page_Daganginfo.class);
    assertTrue(shown(again.webView).contains("会计是以货币为主要计量单位，资产=负债+所有者权益。"));
    assertEquals(infos + 1, requests("api/DagangInfo"));
  }

  @Test
  public void outlineTabLeftBeforeTheListArrivesStillCachesIt() {
    MainActivity main = launch();
    synchronized (server) { // the server answers only once the tab is left
      tap(main, R.id.btn4);
      settle(100);
      tap(main, R.id.btn1);
      settle(100);
    }
    SharedPreferences cache = main.getSharedPreferences("dagangdata", 0);
    // The wait shows the list is stored even though its tab was left before the answer came.
    assertTrue(runUntil(() -> cache.getInt("DagangVersion_1", 0) == AppConfig.dagangVersion, 60000));
  }

  /** Settings menu → About. */
  static PageAbout openAbout(MainActivity main) {
    tap(main, R.id.btn_about);
    return next(main, PageAbout.class);
  }

  @Test
  public void backupIsForPaidUsersAndRestoresTheAnswers() {
    seed("13700000021", "备份者", "pass123", 1);
    // moneymode 1 makes the About screen hide backup until paid(main).
    server.config.put("moneymode", "1");
    MainActivity main = launch();
    signIn(main, "13700000021", "pass123");
    assertEquals(View.GONE, openAbout(main).findViewById(R.id.btn_backup).getVisibility()); // unpaid

    paid(main);
    PageAbout about = openAbout(main);
    assertEquals(View.VISIBLE, about.findViewById(R.id.btn_backup).getVisibility());
    tap(about, R.id.btn_backup);
    Page_Backup backup = next(about, Page_Backup.class);
    assertEquals("备份者", ((TextView) backup.findViewById(R.id.username)).getText().toString());
    TextView times = backup.findViewById(R.id.times);
    // With no backup on the server this text appears once the page's query is answered.
    assertTrue(runUntil(() -> "暂无云端备份".equals(times.getText().toString()), 60000));
    // Two answers and one done-count preference are the data the backup must carry.
    sql("update exam set myanswer=2 where quesid in (10001, 10002)");
    flag().edit().putInt("donenum_第一章101", 2).commit();
    // Backs up twice; the reset makes the second wait see only its own toast, not the first one's.
    for (int i = 0; i < 2; i++) {
      tap(backup, R.id.btn_backup);
      click(popup().getContentView(), R.id.btnBack); // 备份
      assertTrue(runUntil(() -> toastSays("备份成功！"), 60000));
      ShadowToast.reset();
    }
    AppServer.Backup saved = server.backups.get(AppConfig.userId);
    // Sections are joined by ^, each named before @: exam lists quesid|answer pairs separated by
    // commas, uddata lists preference key|value.
    assertEquals("exam@10001|2,10002|2^uddata@donenum_第一章101|2", saved.payload);
    // A third backup on the same day is refused with a dialog message.
    tap(backup, R.id.btn_backup); // a third time today
    assertEquals("每天只能进行两次数据云备份操作，明天再进行备份吧！",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

    sql("update exam set myanswer=-1"); // a new phone
    flag().edit().remove("donenum_第一章101").commit();
    tap(backup, R.id.btn_backdown);
    click(popup().getContentView(), R.id.btnBack); // 同步
    assertTrue(runUntil(() -> toastSays("同步数据到本地成功！"), 60000));
    // Both answers and the done-count come back from the server's copy.
    assertEquals(2, count("select * from exam where myanswer=2"));
    assertEquals(2, flag().getInt("donenum_第一章101", 0));
    tap(about, R.id.btn_backup);
    TextView shown = next(about, Page_Backup.class).findViewById(R.id.times);
    // The reopened page shows a last-backup line instead of the no-backup text.
    assertTrue(runUntil(() -> shown.getText().toString().startsWith("上次备份：2"), 60000));
  }

  @Test
  public void restoreWithoutTheQuestionDatabaseSaysSo() {
    AppServer.User user = seed("13700000022", "恢复者", "pass123", 1);
    MainActivity main = launch();
    signIn(main, "13700000022", "pass123");
    AppServer.Backup saved = new AppServer.Backup();
    saved.appid = AppConfig.appId;
    saved.payload = "exam@10001|2";
    server.backups.put(user.id, saved);
    // assertTrue also confirms the database file existed before the restore is tried.
    assertTrue(new File(AppConfig.dataPath, AppConfig.databaseName).delete());
    // Built directly rather than through About.
    Page_Backup backup = Robolectric.buildActivity(Page_Backup.class).setup().get();
    tap(backup, R.id.btn_backdown);
    click(popup().getContentView(), R.id.btnBack); // 同步
    assertTrue(runUntil(() -> toastSays("数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！"), 60000));
  }

  @Test
  public void recommendListsTheOtherAppsAndOpensOne() {
    MainActivity main = launch();
    PageAbout about = openAbout(main);
    tap(about, R.id.btn_recommend);
    recommend rec = next(about, recommend.class);
    ListView list = rec.findViewById(R.id.plist);
    assertTrue(runUntil(() -> list.getAdapter() != null, 60000));
    assertEquals(2, list.getAdapter().getCount()); // this app is left out
    assertEquals("中级会计考试题库", ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText());
    // Position 1 is the second listed app, whose download link is opened with ACTION_VIEW.
    list.performItemClick(null, 1, 1);
    Intent open = shadowOf(rec).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals("http://apps.example/apk/cpa.apk", open.getDataString());
  }

  @Test
  public void switchPhoneIsForPaidUsersAndTheServerRefuses() {
    server.config.put("moneymode", "1");
    MainActivity main = launch();
    assertEquals(View.GONE, openAbout(main).findViewById(R.id.btn_switchphone).getVisibility()); // unpaid

    paid(main);
    PageAbout about = openAbout(main);
    assertEquals(View.VISIBLE, about.findViewById(R.id.btn_switchphone).getVisibility());
    tap(about, R.id.btn_switchphone);
    Page_SwitchVIP page = next(about, Page_SwitchVIP.class);
    // The code typed has no transfer record on the server, which refuses it.
    type(page, R.id.edit_content, "0F1E2D3C4B5A6978");
    tap(page, R.id.btn_commit);
    click(popup().getContentView(), R.id.btnBack); // 提交
    assertTrue(runUntil(() -> toastSays("未找到可转移的授权记录"), 60000));
    // The refusal leaves the payapp flag from paid(main) in place.
    assertTrue(flag().getBoolean("payapp", false));
    // An exact match on the log line, method then host and path with no query string.
    assertTrue(server.requestLog.contains("GET questionbank.example/api/SwitchSNinAn"));
  }
}
