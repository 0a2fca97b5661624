/*
 * Robolectric tests for the screens reached from the main screen's tabs and right-hand menu: past
 * and mock papers, drills, favourites, search, notes and statistics. Each test starts the app with
 * TestApp.start, often edits the sample database through Screens.sql, and then checks row counts,
 * row text and the Page_Topic opened from a row. The test server in TestApp supplies users and
 * replies for the notes feature. The pay() helper grants VIP, and tests use it to get past the pay
 * popups.
 */
package com.solnerel.kaoshi.kjcj;

import static com.solnerel.kaoshi.kjcj.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.solnerel.bbs.Page_Login;
import com.solnerel.pay.PayActivityV2;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.ui.ChapterFragment;
import app.ui.ChapterListFragment;
import app.ui.ExamListFragment;
import server.AppServer;
import ui.AppConfig;

/** Papers, drills, favourites, search, notes and statistics, reached from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class ListsTest {

  /**
   * The "w360dp-h1400dp" qualifier gives the screens a tall display, so more list rows are laid
   * out at once.
   */
  @Test
  public void pastAndMockPaperTabsOpenTheirPapersAndShowProgress() {
    MainActivity main = TestApp.start();
    ListView papers = ((ChapterFragment) tab(main, R.id.btn2)).itemList;
    assertEquals(2, papers.getAdapter().getCount());
    // chapternums reads done/total, so 0/5 means none of the paper's five questions are answered
    // yet.
    assertEquals("0/5", text(row(papers, "经济法基础 历年真题（样卷一）"), R.id.chapternums));
    clickRow(papers, "经济法基础 历年真题（样卷一）");
    Page_Topic t = topic(main);
    assertEquals("1/5", pages(t));
    // Past-paper questions come from the zhenti table, and mock-paper questions (checked below)
    // come from zhentimoni.
    assertEquals("zhenti", t.questions.get(0).tableName);
    // This answer and the wrong one on the mock paper both count as done in the progress checked
    // after returning.
    tap(t, R.id.radioButtonA); // 30007: right
    press(t, R.id.ImageButton_back);

    ListView mocks = ((ExamListFragment) tab(main, R.id.btn3)).itemList;
    assertEquals(2, mocks.getAdapter().getCount());
    clickRow(mocks, "初级会计实务 模拟试卷（一）");
    t = topic(main);
    assertEquals("1/6", pages(t));
    assertEquals(40001, quesid(t));
    assertEquals("zhentimoni", t.questions.get(0).tableName);
    tap(t, R.id.radioButtonA); // 40001: wrong
    press(t, R.id.ImageButton_back);

    papers = ((ChapterFragment) tab(main, R.id.btn2)).itemList;
    assertEquals("1/5", text(row(papers, "经济法基础 历年真题（样卷一）"), R.id.chapternums));
    // One of five done shows as a progress of 20, a percentage.
    assertEquals(20, ((ProgressBar) row(papers, "经济法基础 历年真题（样卷一）").findViewById(R.id.my_progress)).getProgress());
    mocks = ((ExamListFragment) tab(main, R.id.btn3)).itemList;
    assertEquals("1/6", text(row(mocks, "初级会计实务 模拟试卷（一）"), R.id.chapternums));
  }

  @Test
  public void aChapterAndAPaperWithoutQuestionsYetShowNone() {
    MainActivity main = TestApp.start();
    // Both rows are inserted with num 0, which the tabs show as 0/0.
    sql("insert into class (classid, fatherclassid, title, num, sortid) values (105, 1, '第五章 负债', 0, 5)");
    sql("insert into zhenticlass (classid, fatherclassid, title, num, mode, area, sortid) values (303, 1, '初级会计实务 历年真题（样卷二）', 0, 1, 1, 3)");
    ListView papers = ((ChapterFragment) tab(main, R.id.btn2)).itemList;
    assertEquals("0/0", text(row(papers, "初级会计实务 历年真题（样卷二）"), R.id.chapternums));
    ExpandableListView chapters = ((ChapterListFragment) tab(main, R.id.btn1)).chapterList;
    assertEquals("0/0", text(row(chapters, "第五章 负债"), R.id.chapternums));
  }

  @Test
  public void paperTabsWhoseViewIsRebuiltShowThePapersAsTheyAreNow() {
    MainActivity main = TestApp.start();
    ChapterFragment papers = (ChapterFragment) tab(main, R.id.btn2);
    // The paper inserted with mode 1 lands on the past-paper tab. The one with mode 0 lands on the
    // mock tab, so each list grows from 2 to 3.
    rebuild(main, papers, "insert into zhenticlass (classid, fatherclassid, title, num, mode, area, sortid) values (303, 1, '样卷二', 5, 1, 1, 3)");
    assertEquals(3, papers.itemList.getAdapter().getCount());
    ExamListFragment mocks = (ExamListFragment) tab(main, R.id.btn3);
    rebuild(main, mocks, "insert into zhenticlass (classid, fatherclassid, title, num, mode, area, sortid) values (403, 1, '模拟二', 5, 0, 1, 3)");
    assertEquals(3, mocks.itemList.getAdapter().getCount());
  }

  /** Takes the tab's view down, changes the data, and builds the view again on the same fragment. */
  private static void rebuild(MainActivity main, Fragment tab, String change) {
    // Detaching destroys only the fragment's view. Changing the data before reattaching checks
    // that the new view reads the database again instead of keeping the old list.
    main.getFragmentManager().beginTransaction().detach(tab).commitNow();
    sql(change);
    main.getFragmentManager().beginTransaction().attach(tab).commitNow();
    TestApp.settle(100);
  }

  @Test
  public void drillListsTheSubjectsDrillsAndPagesTheLargeOnes() {
    MainActivity main = TestApp.start();
    TestApp.click(((ChapterListFragment) tab(main, 0)).rootView, R.id.btn_qianghua);
    Page_Qianghua3 drills = TestApp.follow(main, Page_Qianghua3.class, 1000);
    assertEquals(7, drills.listView.getAdapter().getCount());
    // The full-order drill counts 120 questions, while the single-choice drill counts 9.
    assertEquals("120题", text(row(drills.listView, "全部试题顺序练习"), R.id.chapternums));
    assertEquals("9题", text(row(drills.listView, "单选题专项练习"), R.id.chapternums));

    // A drill of 9 fits within one page, so it opens the question screen directly. The
    // 120-question drill opens a range list first.
    clickRow(drills.listView, "单选题专项练习"); // within a page: straight to the questions
    Page_Topic t = topic(drills);
    assertEquals("1/9", pages(t));
    assertTrue(t.questions.stream().allMatch(q -> q.getMode() == 1));

    clickRow(drills.listView, "全部试题顺序练习");
    Page_ShunXuSub sub = TestApp.next(drills, Page_ShunXuSub.class);
    assertEquals(2, sub.listView.getAdapter().getCount());
    // The 120 questions are split into ranges of 100: 1–100 (0/100) and 101–120 (0/20).
    assertEquals("0/100", text(row(sub.listView, "初级会计实务全部试题顺序练习1-100题"), R.id.chapternums));
    assertEquals("0/20", text(row(sub.listView, "初级会计实务全部试题顺序练习101-120题"), R.id.chapternums));
    clickRow(sub.listView, "初级会计实务全部试题顺序练习1-100题");
    t = topic(sub);
    assertEquals("1/25", pages(t));
    // The range's title carries over to the question screen's fenlei_name.
    assertEquals("初级会计实务全部试题顺序练习1-100题", text(t.getWindow().getDecorView(), R.id.fenlei_name));
  }

  @Test
  public void favouritesOpenTheQuestionShownAndClearAll() {
    MainActivity main = TestApp.start();
    // Favourites from the exam, zhenti and zhentimoni tables are listed. 20001 belongs to the
    // other subject, so only three show.
    sql("update exam set fav=1 where quesid in (10002, 20001)"); // 20001: the other subject
    sql("update zhenti set fav=1 where quesid=30001");
    sql("update zhentimoni set fav=1 where quesid=40003");
    rightMenu(main, R.id.Button_fav);
    Page_Fav3 favs = TestApp.follow(main, Page_Fav3.class, 1000);
    TestApp.runUntil(() -> favs.adapter != null, 2000);
    TestApp.settle(100);
    assertEquals("共收藏3题", text(favs.getWindow().getDecorView(), R.id.class_name));
    for (int i = 0; i < 3; i++) {
      View row = favs.listView.getChildAt(i);
      // Each row opens Page_Topic in mode 7, and its question text matches the row's title,
      // numbered by position.
      favs.listView.performItemClick(row, i, i);
      Page_Topic t = topic(favs);
      assertEquals(7, t.getIntent().getIntExtra("mode", 0));
      assertEquals("第" + (i + 1) + "题：" + text(row, R.id.title), text(page(t), R.id.question));
      press(t, R.id.ImageButton_back);
    }

    press(favs, R.id.delall);
    assertEquals("所有内容已经清空！", text(favs.getWindow().getDecorView(), R.id.class_name));
    assertEquals(0, favs.listView.getChildCount());
    // After clearing, no favourite is left in any of the three tables; bankid=1 limits the exam
    // table count to this subject.
    assertEquals(0, intOf("select count(*) from exam where fav=1 and bankid=1")
        + intOf("select count(*) from zhenti where fav=1") + intOf("select count(*) from zhentimoni where fav=1"));
  }

  @Test
  public void clearAllBeforeTheFavouritesShowDoesNothing() {
    MainActivity main = TestApp.start();
    sql("update exam set fav=1 where quesid=10002");
    rightMenu(main, R.id.Button_fav);
    Page_Fav3 favs = TestApp.follow(main, Page_Fav3.class, 1000);
    // Pressed while the list is still loading, clearing has no effect, so the count still reads
    // one after the load.
    press(favs, R.id.delall); // still loading
    TestApp.runUntil(() -> favs.adapter != null, 2000);
    assertEquals("共收藏1题", text(favs.getWindow().getDecorView(), R.id.class_name));
  }

  @Test
  public void searchNeedsTwoCharactersAndVipThenListsAndOpensMatches() {
    MainActivity main = TestApp.start();
    View header = ((ChapterListFragment) tab(main, 0)).rootView;
    // A one-character keyword is rejected with a toast before any VIP check.
    type(header, R.id.text, "折");
    TestApp.click(header, R.id.Button_search);
    assertEquals("关键词长度要求两个字以上！", ShadowToast.getTextOfLatestToast());
    type(header, R.id.text, "折旧");
    TestApp.click(header, R.id.Button_search);
    assertTrue(PracticeTest.payPopup("需要开启VIP权限后才能使用搜索题库功能"));
    // The pay popup's btnBack starts PayActivityV2.
    TestApp.click(TestApp.popup().getContentView(), R.id.btnBack);
    assertEquals(PayActivityV2.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

    pay();
    TestApp.click(header, R.id.Button_search);
    Page_Search found = TestApp.follow(main, Page_Search.class, 1000);
    TestApp.runUntil(() -> found.questions.size() > 0, 2000);
    assertEquals(5, found.questions.size());
    assertEquals("搜索：折旧", text(found.getWindow().getDecorView(), R.id.class_name));
    TestApp.settle(100);
    // Loading more finds nothing past the five matches and reports it with a toast.
    withText(found.listView, "点击加载更多").performClick();
    TestApp.runUntil(() -> "没有更多数据！".equals(ShadowToast.getTextOfLatestToast()), 2000);
    assertEquals("没有更多数据！", ShadowToast.getTextOfLatestToast());

    // The header takes list position 0, so position 3 is the third match, and it opens as 3/5 in
    // mode 6.
    found.listView.performItemClick(found.listView.getChildAt(3), 3, 3); // the header is row 0
    Page_Topic t = topic(found);
    assertEquals(6, t.getIntent().getIntExtra("mode", 0));
    assertEquals("3/5", pages(t));
    assertEquals(10019, quesid(t));
  }

  @Test
  public void notesNeedSignInAndVipThenListTheNotedQuestions() {
    MainActivity main = TestApp.start();
    AppServer.User user = TestApp.server.addUser("13800000001", "学员甲", "pw123456", 1);
    // Stores a reply by that user on question 10003, which is the one question the notes list
    // shows later.
    TestApp.server.addReply(AppConfig.appId, "10003", user.id, "记住：会计主体不一定是法律主体");
    // Without a signed-in user, the notes button opens Page_Login instead of the notes.
    rightMenu(main, R.id.Button_biji);
    Page_Login login = TestApp.next(main, Page_Login.class);
    type(login.getWindow().getDecorView(), R.id.username, "13800000001");
    type(login.getWindow().getDecorView(), R.id.password, "pw123456");
    press(login, R.id.btnChecked);
    press(login, R.id.login);
    TestApp.runUntil(login::isFinishing, 5000);

    rightMenu(main, R.id.Button_biji);
    // Once signed in, a user without VIP gets a pay popup. After pay(), the notes open in mode 30.
    assertTrue(PracticeTest.payPopup("需要开启VIP权限后才能查看所有笔记题目"));
    TestApp.popup().dismiss();
    pay();
    rightMenu(main, R.id.Button_biji);
    Page_Topic t = topic(main);
    assertEquals(30, t.getIntent().getIntExtra("mode", 0));
    assertEquals("1/1", pages(t));
    assertEquals(10003, quesid(t));
  }

  @Test
  public void statisticsCountTheSubjectsDoneRightAndWrong() {
    MainActivity main = TestApp.start();
    // 10001 and 10003 are right and 10002 is wrong. 20001 is in the other subject and is not
    // counted, so 3 are done, 2 right and 1 wrong.
    sql("update exam set myanswer=answer where quesid in (10001, 10003)");
    sql("update exam set myanswer=3 where quesid in (10002, 20001)"); // 20001: the other subject
    rightMenu(main, R.id.tongji);
    Page_Chart3 chart = TestApp.follow(main, Page_Chart3.class, 1000);
    TestApp.runUntil(() -> chart.chart.getVisibility() == View.VISIBLE, 2000);
    View v = chart.getWindow().getDecorView();
    assertEquals(View.GONE, chart.progressBar.getVisibility());
    assertEquals("3", text(v, R.id.practice_done_count));
    assertEquals("2", text(v, R.id.practice_right_count));
    assertEquals("1", text(v, R.id.practice_error_count));
    // 3 done out of the subject's 25 questions is 12%.
    assertEquals("12%", text(v, R.id.practice_done_rate));
    // Shares of done questions are cut down, not rounded: 2/3 shows as 66% and 1/3 as 33%.
    assertEquals("66%", text(v, R.id.practice_right_rate));
    assertEquals("33%", text(v, R.id.practice_error_rate));
  }

  @Test
  public void statisticsWithoutTheDatabaseSaysSoAndCloses() {
    MainActivity main = TestApp.start();
    // With the database file gone, the statistics screen shows a recovery toast and finishes
    // itself.
    assertTrue(new File(AppConfig.dataPath, AppConfig.databaseName).delete());
    rightMenu(main, R.id.tongji);
    Page_Chart3 chart = TestApp.follow(main, Page_Chart3.class, 1000);
    TestApp.runUntil(chart::isFinishing, 2000);
    assertTrue(chart.isFinishing());
    assertEquals("数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！", ShadowToast.getTextOfLatestToast());
  }
}
