/*
 * Robolectric tests for the chapter tab and the Page_Topic practice screen it opens. They cover
 * the chapter tree, answering by question type, the answer sheet, favourites, night and font
 * modes, where the screen resumes, and the VIP gates on answers and on the 50-question free limit.
 * Unlike the exam, practice answers and favourites are written to the database at once, and the
 * tests read them back with intOf. The helpers chapter4, quesids, payPopup, background and
 * textSize serve these tests, and other test classes also call payPopup.
 */
package com.solnerel.kaoshi.kjcj;

import static com.solnerel.kaoshi.kjcj.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solnerel.pay.PayActivityV2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.ui.ChapterFragment;
import app.ui.ChapterListFragment;
import model.Question;

/** The chapter tab and the practice screen it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class PracticeTest {

  @Test
  public void chapterTabShowsTheTreeAndOpensChapters() {
    MainActivity main = TestApp.start();
    ChapterListFragment tab = (ChapterListFragment) tab(main, 0);
    ExpandableListView list = tab.chapterList;
    // The tree has four chapter groups, each row showing done/total.
    assertEquals(4, tab.adapter.getGroupCount());
    assertEquals("0/4", text(row(list, "第一章 概述"), R.id.chapternums));
    assertEquals("0/6", text(row(list, "第二章 会计基础"), R.id.chapternums));

    // Chapter one has no sub-chapters. Chapter two, clicked next, expands as group 1.
    clickRow(list, "第一章 概述"); // a chapter without sub-chapters opens empty
    clickRow(list, "第二章 会计基础");
    assertTrue(list.isGroupExpanded(1));
    assertEquals("0/2", text(row(list, "第一节 会计要素与会计等式"), R.id.chapternums));
    assertEquals("0/2", text(row(list, "第三节 会计凭证与会计账簿"), R.id.chapternums));

    clickRow(list, "第二节 会计科目与借贷记账法");
    Page_Topic sub = topic(main);
    // A sub-chapter opens in mode 2, while a chapter row's doques button opens the whole chapter
    // in mode 8.
    assertEquals(2, sub.getIntent().getIntExtra("mode", 0));
    assertEquals("1/2", pages(sub));
    assertEquals(10007, quesid(sub));

    row(list, "第二章 会计基础").findViewById(R.id.doques).performClick();
    Page_Topic whole = topic(main);
    assertEquals(8, whole.getIntent().getIntExtra("mode", 0));
    assertEquals("1/6", pages(whole));
    assertEquals("第二章 会计基础", text(whole.getWindow().getDecorView(), R.id.fenlei_name));
  }

  @Test
  public void practiceScreenAnswersMovesAndKeepsItsPlace() {
    MainActivity main = TestApp.start();
    sql("update exam set topquestion='<p>资产=负债+所有者权益</p>' where quesid=10021");
    ExpandableListView list = ((ChapterListFragment) tab(main, 0)).chapterList;
    row(list, "第四章 非流动资产").findViewById(R.id.doques).performClick();
    Page_Topic t = topic(main);
    assertEquals("1/9", pages(t));
    // A right single-choice answer is stored (B = 2) and the screen moves to the next question.
    tap(t, R.id.radioButtonB); // single choice, right: stored and moved on
    assertEquals(2, intOf("select myanswer from exam where quesid=10017"));
    assertEquals("2/9", pages(t));
    // A wrong true/false answer is stored (A = 1) but the screen stays and shows the explanation.
    tap(t, R.id.radioButtonA); // true/false, wrong: stays and explains
    assertEquals(1, intOf("select myanswer from exam where quesid=10018"));
    assertEquals("2/9", pages(t));
    assertEquals(View.VISIBLE, page(t).findViewById(R.id.exp).getVisibility());
    press(t, R.id.btn_next);
    tap(t, R.id.radioButtonC); // multiple choice: picked, then confirmed
    tap(t, R.id.radioButtonD);
    // Picks on a multiple-choice question stay unsaved (-1) until Confirm, which stores C and D as
    // 34 and moves on.
    assertEquals(-1, intOf("select myanswer from exam where quesid=10019"));
    tap(t, R.id.Confirm);
    assertEquals(34, intOf("select myanswer from exam where quesid=10019"));
    assertEquals("4/9", pages(t));
    // Question 4 is 10020, and its favourite flag is written at once.
    press(t, R.id.btn_fav);
    assertEquals(1, intOf("select fav from exam where quesid=10020"));
    press(t, R.id.btn_pre);
    assertEquals("3/9", pages(t));

    press(t, R.id.btn_pages); // the answer sheet marks right and wrong, and jumps
    GridView sheet = TestApp.popup().getContentView().findViewById(R.id.examitem);
    // Index 0 (right) and index 1 (wrong) get their own backgrounds. Index 3 was never answered
    // and keeps the plain one.
    assertEquals(R.drawable.bg_examitem_r, background(sheet, 0));
    assertEquals(R.drawable.bg_examitem_w, background(sheet, 1));
    assertEquals(R.drawable.bg_examitem, background(sheet, 3));
    // Position 7 is the eighth question, a linked one, so the shared stem shows above it.
    sheet.performItemClick(null, 7, 7);
    TestApp.settle(300);
    assertEquals("8/9", pages(t));
    assertEquals(View.VISIBLE, t.findViewById(R.id.item).getVisibility()); // the shared stem
    assertTrue(shown(t.webView).contains("资产=负债+所有者权益"));
    tap(t, R.id.radioButtonA); // indefinite choice, confirmed
    tap(t, R.id.Confirm);
    assertEquals(1, intOf("select myanswer from exam where quesid=10024"));
    assertEquals("9/9", pages(t));

    press(t, R.id.nightmode);
    assertEquals(t.getResources().getColor(R.color.bg_page_night),
        ((ColorDrawable) t.findViewById(R.id.page).getBackground()).getColor());
    press(t, R.id.fontmode);
    TestApp.click(TestApp.popup().getContentView(), R.id.btn_huge);
    TestApp.settle(300);
    assertEquals(textSize(t, 22), ((TextView) page(t).findViewById(R.id.question)).getTextSize(), 0.01);
    assertTrue(myflag().getBoolean("nightmode", false));
    assertEquals(22f, myflag().getFloat("fontsize", 0), 0);
    press(t, R.id.ImageButton_back);
    assertTrue(t.isFinishing());
    // Leaving saves the index last shown, 8 for page 9/9, under a key built from the chapter's
    // title and a number.
    assertEquals(8, myflag().getInt("pagenow_第四章 非流动资产104", -1));

    // Moving to another tab and back rebuilds the chapter list, which now counts 10017, 10018,
    // 10019 and 10024 as done: 4/9.
    tab(main, R.id.btn2); // back on the chapter tab, the count done shows
    list = ((ChapterListFragment) tab(main, R.id.btn1)).chapterList;
    assertEquals("4/9", text(row(list, "第四章 非流动资产"), R.id.chapternums));
    row(list, "第四章 非流动资产").findViewById(R.id.doques).performClick();
    t = topic(main);
    // The reopened chapter resumes at the saved page and keeps the night-mode color and the 22 sp
    // font.
    assertEquals("9/9", pages(t));
    assertEquals(textSize(t, 22), ((TextView) page(t).findViewById(R.id.question)).getTextSize(), 0.01);
    assertEquals(t.getResources().getColor(R.color.font_color_night),
        ((TextView) page(t).findViewById(R.id.question)).getCurrentTextColor());
  }

  @Test
  public void aFifthOptionsPictureLoadsFromTheImageHost() {
    MainActivity main = TestApp.start();
    // Puts a picture into the fifth option of the first chapter-4 question.
    sql("update exam set qe=? where quesid=10017", "<img src=\"http://content-site.example/pic/e.png\">");
    chapter4(main, 0);
    // The screen loads the picture from the image host on the same path, which the test server's
    // request log records.
    assertTrue(TestApp.runUntil(() -> TestApp.server.requestLog.contains("GET img.questionbank.example/pic/e.png"), 5000));
  }

  @Test
  public void tapsAndBackBeforeTheQuestionsShowWaitForThem() throws Exception {
    MainActivity main = TestApp.start();
    ExpandableListView list = ((ChapterListFragment) tab(main, 0)).chapterList;
    row(list, "第四章 非流动资产").findViewById(R.id.doques).performClick();
    Page_Topic t = TestApp.follow(main, Page_Topic.class, 2000);
    // Waits with real sleeps, at most 5 s, until the questions are loaded but not yet shown. Then
    // it presses the answer button and back.
    for (int i = 0; i < 500 && t.getQuestionCount() == 0; i++) Thread.sleep(10); // loaded, not yet shown
    TestApp.click(t.getWindow().getDecorView(), R.id.btn_answer);
    back(t);
    TestApp.settle(300);
    assertTrue(t.isFinishing());
    // Leaving in that window must still release the pager and the database.
    assertNull(t.viewPager);
    assertNull(t.database);
  }

  @Test
  public void answersAndTheFreeLimitStayBehindThePayPopupUntilPaid() {
    MainActivity main = TestApp.start();
    // Index 3 of chapter 4 is an essay, so its Confirm button shows the reference answer.
    Page_Topic t = chapter4(main, 3); // the essay
    press(t, R.id.btn_answer);
    assertTrue(payPopup("查看答案解析需要开通VIP权限"));
    TestApp.click(TestApp.popup().getContentView(), R.id.btnBack);
    assertEquals(PayActivityV2.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
    TestApp.popup().dismiss();
    tap(t, R.id.Confirm);
    // Without VIP, Confirm on the essay gives a toast and leaves the explanation hidden.
    assertEquals("需要开启VIP权限后才能查看答案解析！", ShadowToast.getTextOfLatestToast());
    assertEquals(View.GONE, page(t).findViewById(R.id.exp).getVisibility());

    // 50 past-paper questions done before: the next right answer stops at the pay popup
    sql("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i+1 FROM n WHERE i<50) "
        + "INSERT INTO zhenti (quesid, bankid, zhangjie, mode, answer, myanswer) SELECT 90000+i, 1, 999, 1, 1, 1 FROM n");
    clickRow(((ChapterFragment) tab(main, R.id.btn2)).itemList, "初级会计实务 历年真题（样卷一）");
    t = topic(main);
    tap(t, R.id.radioButtonA);
    // At the limit, a right answer does not move on: the pay popup shows and the page stays 1/6.
    assertEquals("1/6", pages(t));
    assertTrue(payPopup("本栏您已经做超过50道题"));
    TestApp.popup().dismiss();
    press(t, R.id.btn_answer);
    assertTrue(payPopup("查看答案解析需要开通VIP权限"));
    TestApp.popup().dismiss();
    press(t, R.id.ImageButton_back);

    pay();
    clickRow(((ChapterFragment) tab(main, 0)).itemList, "初级会计实务 历年真题（样卷一）");
    t = topic(main);
    press(t, R.id.btn_next);
    tap(t, R.id.radioButtonB);
    // After pay(), a right answer on page 2 moves to 3/6 and the answer button shows the
    // explanation.
    assertEquals("3/6", pages(t));
    press(t, R.id.btn_answer);
    assertEquals(View.VISIBLE, page(t).findViewById(R.id.exp).getVisibility());
    press(t, R.id.ImageButton_back);
    tab(main, R.id.btn1);
    t = chapter4(main, 3);
    tap(t, R.id.Confirm);
    assertEquals(View.VISIBLE, page(t).findViewById(R.id.exp).getVisibility());
    assertTrue(text(page(t), R.id.explan).contains("参考答案：企业可以选用的折旧方法"));
  }

  @Test
  public void wrongAnswersRandomPracticeAndIdSearch() {
    MainActivity main = TestApp.start();
    // The wrong-answer list takes wrong answers from the exam and zhenti tables within this
    // subject. 20001 is in the other subject and 10001 was answered right.
    sql("update exam set myanswer=1 where quesid in (10002, 10005, 20001)"); // wrong (20001: the other subject)
    sql("update exam set myanswer=1 where quesid=10001"); // right
    sql("update zhenti set myanswer=1 where quesid=30002"); // wrong, in a past paper
    View header = ((ChapterListFragment) tab(main, 0)).rootView;
    TestApp.click(header, R.id.btn_mywrong);
    Page_Topic t = topic(main);
    assertEquals("1/3", pages(t));
    assertEquals(Arrays.asList(10002, 10005, 30002), quesids(t));
    press(t, R.id.ImageButton_back);

    TestApp.click(header, R.id.btn_suiji);
    t = topic(main);
    // Random practice draws at most 30 questions. This subject has only 25, so all of them appear,
    // each once, and every quesid divided by 10000 gives 1.
    assertEquals("1/25", pages(t)); // at most 30, all of the subject's 25
    assertEquals(25, new HashSet<>(quesids(t)).size());
    assertTrue(quesids(t).stream().allMatch(q -> q / 10000 == 1));
    press(t, R.id.ImageButton_back);

    // Comma-separated question ids in the search box open those questions directly in mode 9, with
    // their explanations already shown.
    type(header, R.id.text, "10020,30001");
    TestApp.click(header, R.id.Button_search);
    t = topic(main);
    assertEquals(9, t.getIntent().getIntExtra("mode", 0));
    assertEquals(Arrays.asList(10020, 30001), quesids(t));
    assertEquals(View.VISIBLE, page(t).findViewById(R.id.exp).getVisibility()); // answers shown
  }

  static List<Integer> quesids(Page_Topic t) {
    List<Integer> ids = new ArrayList<>();
    for (Question q : t.questions) ids.add(q.getQuesId());
    return ids;
  }

  /** Chapter 4 of the chapter tab, at question i. */
  static Page_Topic chapter4(MainActivity main, int i) {
    ExpandableListView list = ((ChapterListFragment) tab(main, 0)).chapterList;
    row(list, "第四章 非流动资产").findViewById(R.id.doques).performClick();
    Page_Topic t = topic(main);
    // Jumps the pager to question i and settles, so page(t) returns that question's view.
    t.viewPager.setCurrentItem(i);
    TestApp.settle(300);
    return t;
  }

  static boolean payPopup(String text) {
    PopupWindow p = TestApp.popup();
    // True only when a popup exists, is showing, and its content text contains the given text.
    return p != null && p.isShowing() && text(p.getContentView(), R.id.content).contains(text);
  }

  private static int background(GridView sheet, int i) {
    // A fresh cell from the adapter shows the background the sheet chose for question i.
    // Robolectric reports which drawable resource built that background.
    View cell = sheet.getAdapter().getView(i, null, sheet);
    return shadowOf(cell.findViewById(R.id.ll).getBackground()).getCreatedFromResId();
  }

  private static float textSize(Page_Topic t, float sp) {
    // Converts sp to pixels with the screen's display metrics, the same way TextView reports text
    // size.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, t.getResources().getDisplayMetrics());
  }
}
