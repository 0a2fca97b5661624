/*
 * Runs the exam flow from MainActivity and its popups, then checks the pay gate. With adType 1 and
 * no payapp flag in myflag, answers and past exams open only a VIP popup; pay() writes the flag,
 * after which they open. Records live in the examresult3 table reached through
 * AppConfig.openDatabase, and a review rebuilds questions and chosen answers from a record's data
 * column. ExamTest's static helpers open, answer and hand in the exam.
 */
package com.solnerel.kaoshi.kjcj;

import static com.solnerel.kaoshi.kjcj.ExamTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ui.AppConfig;

/** After the exam: its answers behind the pay check, and the exam records. */
@RunWith(RobolectricTestRunner.class)
public class ExamRecordTest {

  static void pay(MainActivity main) {
    // commit writes synchronously, so the very next click sees the flag; the expiry is set far in
    // the future.
    main.getSharedPreferences("myflag", 0).edit().putBoolean("payapp", true).putString("qixiandate", "2099-12-31").commit();
  }

  @Test
  public void answersAfterTheExamShowOnlyWhenPaid() {
    MainActivity main = TestApp.start();
    main.findViewById(R.id.exam).performClick();
    // The exam button opens a popup whose own exam button starts the exam; the started intent is
    // replayed into a controller so the test can pause and resume the exam later.
    TestApp.click(TestApp.popup().getContentView(), R.id.exam);
    Intent intent = shadowOf(main).getNextStartedActivity();
    ActivityController<Page_Exam3> ctl = Robolectric.buildActivity(Page_Exam3.class, intent).setup();
    Page_Exam3 exam = ctl.get();
    // Waits until viewPager is set, the sign that the exam page has loaded.
    assertTrue(TestApp.runUntil(() -> exam.viewPager != null, 5000));
    answer(exam, true);
    TestApp.settle(600);
    Page_ExamResult result = handIn(exam);

    // unpaid (adType 1, no payapp): the pay popup, and its 看答案 refuses too
    click(result, R.id.Button_daan);
    View pay = TestApp.popup().getContentView();
    assertTrue(text(pay, R.id.content).startsWith("需要开启VIP权限后才能查看模拟考试答案解析"));
    TestApp.click(pay, R.id.btnOk);
    // Even the popup's OK refuses while unpaid: a toast repeats the message and the result page
    // stays open.
    assertEquals("需要开启VIP权限后才能查看模拟考试答案解析！", ShadowToast.getTextOfLatestToast());
    assertFalse(result.isFinishing());

    pay(main);
    click(result, R.id.Button_daan);
    assertTrue(result.isFinishing());
    // Pausing and resuming stands for coming back to the exam once the result page finishes; it
    // must then show the first question with its explanation and hide jiaoquan.
    ctl.pause().resume(); // back on the exam
    assertEquals(0, exam.currentIndex);
    assertEquals(View.GONE, exam.findViewById(R.id.jiaoquan).getVisibility());
    View page = page(exam);
    assertEquals(View.VISIBLE, page.findViewById(R.id.exp).getVisibility());
    // Answer numbers start at 1, so 1 becomes A and 2 becomes B; the explanation opens with that
    // letter and then the explanation label.
    assertTrue(text(page, R.id.explan).startsWith("答案：" + (char) ('A' + exam.questions.get(0).getAnswer() - 1) + "\n解析："));
  }

  @Test
  public void recordsListReopenBehindTheCheckAndClear() {
    MainActivity main = TestApp.start();
    main.findViewById(R.id.right_frame_id).findViewById(R.id.record).performClick();
    Page_ExamRecord3 none = TestApp.next(main, Page_ExamRecord3.class);
    // With no records the page shows an alert and finishes once OK is pressed; settle(0) runs the
    // queued work.
    AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("目前没有考试记录！", shadowOf(empty).getMessage().toString());
    empty.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    TestApp.settle(0);
    assertTrue(none.isFinishing());

    Page_Exam3 exam = openExam(main);
    answer(exam, true);
    TestApp.settle(600);
    String time = text(handIn(exam).getWindow().getDecorView(), R.id.times);

    // from the exam popup's 考试记录
    main.findViewById(R.id.exam).performClick();
    TestApp.click(TestApp.popup().getContentView(), R.id.record);
    Page_ExamRecord3 records = TestApp.next(main, Page_ExamRecord3.class);
    ListView list = records.findViewById(R.id.itemlist);
    View row = list.getAdapter().getView(0, null, list);
    // The title numbers the attempt and shows its score, the time must match the result page, and
    // the class column shows the first subject name.
    assertEquals("第1次考试（1.5分）", text(row, R.id.title));
    assertEquals(time, text(row, R.id.times));
    assertEquals("初级会计实务", text(row, R.id.tables));

    list.performItemClick(row, 0, 0);
    assertTrue(text(TestApp.popup().getContentView(), R.id.content).startsWith("需要开启VIP权限后才能查看此次模拟考试"));
    // Unpaid, a row click opens the VIP popup and starts no activity.
    assertNull(shadowOf(records).getNextStartedActivity());

    pay(main);
    list.performItemClick(row, 0, 0);
    Page_Exam3 review = TestApp.next(records, Page_Exam3.class);
    assertTrue(TestApp.runUntil(() -> review.viewPager != null, 5000));
    // The review opens with mode 999, and its 22 questions must match the exam's ids and chosen
    // answers in order.
    assertEquals(999, review.mode);
    assertEquals(22, review.questions.size());
    for (int i = 0; i < 22; i++) {
      assertEquals(exam.questions.get(i).getId(), review.questions.get(i).getId());
      assertEquals(exam.questions.get(i).getUserAnswer(), review.questions.get(i).getUserAnswer());
    }
    assertEquals(View.GONE, review.findViewById(R.id.jiaoquan).getVisibility());
    assertEquals(View.VISIBLE, page(review).findViewById(R.id.exp).getVisibility());

    // Clearing must empty both the list and the examresult3 table, which is queried directly.
    click(records, R.id.delall);
    TestApp.settle(100);
    assertEquals(0, list.getCount());
    assertEquals("所有内容已经清空！", text(records.getWindow().getDecorView(), R.id.class_name));
    SQLiteDatabase db = AppConfig.openDatabase(RuntimeEnvironment.getApplication());
    Cursor c = db.rawQuery("select id from examresult3", null);
    assertEquals(0, c.getCount());
    c.close();
    db.close();
  }

  @Test
  public void reviewLeavesOutQuestionsNoLongerInTheBank() {
    MainActivity main = TestApp.start();
    pay(main);
    // The data column holds id,answer pairs joined by |; id 99999 is absent from the bank, so the
    // review keeps only ids 1 and 2.
    String row = "insert into examresult3(class,score,time,datetime,data) values(1,0,'0:01:00','2024年01月01日 10:00:00',?)";
    Screens.sql(row, "99999,1|1,2|2,1"); // the first question since deleted
    // A record whose only question is gone must open a review with zero questions rather than
    // fail.
    Screens.sql(row, "99998,1");
    main.findViewById(R.id.right_frame_id).findViewById(R.id.record).performClick();
    Page_ExamRecord3 records = TestApp.next(main, Page_ExamRecord3.class);
    ListView list = records.findViewById(R.id.itemlist);
    // Rows are clicked by position with a null view, since the review needs only the row index.
    list.performItemClick(null, 0, 0);
    Page_Exam3 review = TestApp.next(records, Page_Exam3.class);
    assertTrue(TestApp.runUntil(() -> review.viewPager != null, 5000));
    assertEquals(2, review.questions.size());
    assertEquals(2, review.questions.get(1).getId());
    assertEquals(1, review.questions.get(1).getUserAnswer());

    list.performItemClick(null, 1, 0);
    Page_Exam3 none = TestApp.next(records, Page_Exam3.class);
    assertTrue(TestApp.runUntil(() -> none.viewPager != null, 5000));
    assertEquals(0, none.questions.size());
  }
}
