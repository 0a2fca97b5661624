/*
 * Robolectric tests that drive the timed mock exam from the chapter tab's exam button through
 * drawing the paper, answering, the answer sheet, night and font modes, hand-in, time-up and
 * leaving. Each test starts the app with TestApp.start, opens the exam with openExam, and steps
 * Robolectric's main looper clock to stand in for elapsed exam time. The helpers page, answer,
 * handIn and click act on whichever question page and window are current. The exam list in
 * MyApplication is shared between tests, so endExams resets it after each one.
 */
package com.solnerel.kaoshi.kjcj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.ui.QuestionFragment;
import model.Question;
import ui.AppConfig;

/** The timed mock exam from the chapter tab's exam button: drawing, answering, hand-in, time up, leaving. */
@RunWith(RobolectricTestRunner.class)
// instrumented so that the exam's clock (System.currentTimeMillis) is Robolectric's fake clock
@Config(instrumentedPackages = "com.solnerel.kaoshi.kjcj.Page_Exam3")
public class ExamTest {
  /**
   * Maps a single-choice answer number 1..5 to its option button, so answer a is OPTIONS[a - 1].
   */
  static final int[] OPTIONS = {R.id.radioButtonA, R.id.radioButtonB, R.id.radioButtonC, R.id.radioButtonD, R.id.radioButtonE};

  /** The chapter tab's exam button, then "开始考试" in its popup; waits until the paper is drawn. */
  static Page_Exam3 openExam(MainActivity main) {
    main.findViewById(R.id.exam).performClick();
    TestApp.click(TestApp.popup().getContentView(), R.id.exam);
    Page_Exam3 exam = TestApp.next(main, Page_Exam3.class);
    // viewPager stays null until the drawn paper is shown, so polling it (bounded at 5000) keeps
    // the tests from touching pages that do not exist yet.
    assertTrue(TestApp.runUntil(() -> exam.viewPager != null, 5000));
    return exam;
  }

  /** The view of the question page shown now. */
  static View page(Page_Exam3 exam) {
    // Several QuestionFragments can be added at once, so the one whose questionIndex equals
    // currentIndex is the page on screen.
    for (Fragment f : exam.getFragmentManager().getFragments()) {
      if (f instanceof QuestionFragment && f.isAdded() && ((QuestionFragment) f).questionIndex == exam.currentIndex) {
        return f.getView();
      }
    }
    // Failing here gives a clear error instead of a null view at the caller.
    throw new AssertionError("no page " + exam.currentIndex);
  }

  static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  /** Taps the right (or a wrong) option of a single-choice question on the page shown. */
  static void answer(Page_Exam3 exam, boolean right) {
    int a = exam.questions.get(exam.currentIndex).getAnswer();
    // The wrong tap is B when the answer is 1 and A otherwise, so it always differs from the right
    // option: answer 2 gives B when right and A when wrong, and answer 1 gives B when wrong.
    TestApp.click(page(exam), OPTIONS[right ? a - 1 : (a == 1 ? 1 : 0)]);
  }

  static Page_ExamResult handIn(Page_Exam3 exam) {
    // The hand-in button opens a confirm popup, and its btnOk is what opens Page_ExamResult.
    click(exam, R.id.jiaoquan);
    TestApp.click(TestApp.popup().getContentView(), R.id.btnOk);
    return TestApp.follow(exam, Page_ExamResult.class, 2000);
  }

  static void click(Activity a, int id) {
    // Searching from the decor view finds ids anywhere in the activity's window, including its
    // title bar.
    TestApp.click(a.getWindow().getDecorView(), id);
  }

  /** A new test is a new process: the exams a test left open stop counting down. */
  @After
  public void endExams() {
    for (Activity a : MyApplication.getInstance().activities) {
      // Setting finished stops that exam's countdown, so it cannot raise a time-up popup during a
      // later test.
      if (a instanceof Page_Exam3) ((Page_Exam3) a).finished = true;
    }
    // Clearing the list means the next test sees only the activities it starts.
    MyApplication.getInstance().activities.clear();
  }

  @Test
  public void examButtonDrawsTheSubjectsSectionsAndStartsTheCountdown() {
    MainActivity main = TestApp.start();
    main.findViewById(R.id.exam).performClick();
    View popup = TestApp.popup().getContentView();
    assertEquals("初级会计实务", text(popup, R.id.title));
    assertTrue(text(popup, R.id.content).contains("120分钟"));
    Page_Exam3 exam = openExam(main);
    assertEquals(1, exam.mode);
    // sample subject 1: 9 single (1.5), 4 multiple (2), 4 true/false (1), one linked group of 5 (2)
    assertEquals(22, exam.questions.size());
    StringBuilder modes = new StringBuilder();
    // Encodes each question as its mode digit followed by its score, with 1.5 written as "h" so
    // every entry takes two characters.
    for (Question q : exam.questions) modes.append(q.getMode()).append(q.getScore() == 1.5f ? "h" : (int) q.getScore());
    // Reads as 9 × "1h" (mode 1, 1.5 points), 4 × "32", 4 × "21" and 5 × "42", giving 44
    // characters for 22 questions in section order.
    assertEquals("1h1h1h1h1h1h1h1h1h32323232212121214242424242", modes.toString());
    // Index 21 is the last of the five linked questions, and it carries the group's link id.
    assertEquals(10021, exam.questions.get(21).getLinkId());
    assertEquals("1/22", text(exam.getWindow().getDecorView(), R.id.pages));
    assertTrue(text(page(exam), R.id.question).startsWith("第1题："));
    // A reading of h:mm:ss with hour 1 or 2 shows the countdown started from 120 minutes.
    assertTrue(TestApp.runUntil(() -> exam.timerText.getText().toString().matches("[12]:\\d\\d:\\d\\d"), 30000));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
    // Ten minutes on the fake clock leave at most 1:50:00, so the display reads 1:4x:xx.
    assertTrue(TestApp.runUntil(() -> exam.timerText.getText().toString().matches("1:4\\d:\\d\\d"), 60000));
  }

  @Test
  public void answersMoveOnAndTheButtonsSheetNightModeAndFontRestyle() {
    MainActivity main = TestApp.start();
    // Gives the linked group a stem, so its text can be looked for later in the question web view.
    Screens.sql("update exam set topquestion='<p>资产=负债+所有者权益</p>' where quesid=10021");
    Page_Exam3 exam = openExam(main);
    Question first = exam.questions.get(0);
    answer(exam, true);
    assertEquals(first.getAnswer(), first.getUserAnswer());
    TestApp.settle(600);
    assertEquals(1, exam.currentIndex);
    assertEquals("2/22", text(exam.getWindow().getDecorView(), R.id.pages));
    // kept in memory only
    SQLiteDatabase db = AppConfig.openDatabase(RuntimeEnvironment.getApplication());
    Cursor c = db.rawQuery("select myanswer from exam where id=?", new String[] {"" + first.getId()});
    assertTrue(c.moveToFirst());
    assertEquals(-1, c.getInt(0));
    c.close();
    db.close();
    click(exam, R.id.btn_pre);
    assertEquals(0, exam.currentIndex);
    click(exam, R.id.btn_next);
    click(exam, R.id.btn_next);
    assertEquals(2, exam.currentIndex);
    // the answer sheet jumps to question 10, a multiple-choice one: A and C, then 提交
    click(exam, R.id.btn_pages);
    GridView sheet = TestApp.popup().getContentView().findViewById(R.id.examitem);
    assertEquals(22, sheet.getAdapter().getCount());
    // Position 9 is the first multiple-choice question, because indices 0–8 are the nine
    // single-choice ones.
    sheet.performItemClick(null, 9, 9);
    assertEquals(9, exam.currentIndex);
    TestApp.click(page(exam), R.id.radioButtonA);
    TestApp.click(page(exam), R.id.radioButtonC);
    TestApp.click(page(exam), R.id.Confirm);
    // Picking A (1) and then C (3) is stored as the digits 13.
    assertEquals(13, exam.questions.get(9).getUserAnswer());
    TestApp.settle(600);
    assertEquals(10, exam.currentIndex);
    // a linked question shows its group's stem above
    click(exam, R.id.btn_pages);
    ((GridView) TestApp.popup().getContentView().findViewById(R.id.examitem)).performItemClick(null, 18, 18);
    assertEquals(View.VISIBLE, exam.findViewById(R.id.item).getVisibility());
    assertTrue(Screens.shown(exam.questionWebView).contains("资产=负债+所有者权益"));
    click(exam, R.id.nightmode);
    assertTrue(AppConfig.nightMode);
    assertEquals(exam.getColor(R.color.bg_page_night), ((ColorDrawable) exam.findViewById(R.id.page).getBackground()).getColor());
    assertEquals(exam.getColor(R.color.font_color_night), ((TextView) page(exam).findViewById(R.id.question)).getCurrentTextColor());
    click(exam, R.id.fontmode);
    TestApp.click(TestApp.popup().getContentView(), R.id.btn_huge);
    // btn_huge sets a font size of 22 sp. It is checked in AppConfig, as pixels on the question
    // text, and in the "myflag" preferences.
    assertEquals(22f, AppConfig.fontSize, 0f);
    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, exam.getResources().getDisplayMetrics());
    assertEquals(px, ((TextView) page(exam).findViewById(R.id.question)).getTextSize(), 0.01f);
    assertEquals(22f, exam.getSharedPreferences("myflag", 0).getFloat("fontsize", 0), 0f);
  }

  @Test
  public void anEssayInThePaperShowsItsReferenceAnswer() {
    MainActivity main = TestApp.start();
    // Turns index 21 into an essay question, so its Confirm button shows the reference answer
    // instead of submitting a choice.
    Screens.sql("update exam set mode=5 where quesid=10025"); // the last of the linked group
    Page_Exam3 exam = openExam(main);
    click(exam, R.id.btn_pages);
    ((GridView) TestApp.popup().getContentView().findViewById(R.id.examitem)).performItemClick(null, 21, 21);
    assertEquals("查看参考答案", text(page(exam), R.id.Confirm));
    TestApp.click(page(exam), R.id.Confirm);
    assertEquals(View.VISIBLE, page(exam).findViewById(R.id.exp).getVisibility());
  }

  @Test
  public void withoutLinkedGroupsTheExamHasOnlyItsOtherSections() {
    MainActivity main = TestApp.start();
    Screens.sql("update exam set linkid=-1 where linkid=10021");
    // With the link ids cleared, the five linked questions drop out: 22 − 5 = 17.
    assertEquals(17, openExam(main).questions.size()); // 9 single, 4 multiple, 4 true/false
  }

  @Test
  public void leavingWhileThePaperIsDrawnClosesIt() throws Exception {
    MainActivity main = TestApp.start();
    main.findViewById(R.id.exam).performClick();
    TestApp.click(TestApp.popup().getContentView(), R.id.exam);
    Page_Exam3 exam = TestApp.next(main, Page_Exam3.class);
    // Polls questionCount with real sleeps, at most 500 × 10 ms, so that back is pressed after the
    // paper is drawn but before the pager exists.
    for (int i = 0; i < 500 && exam.questionCount == 0; i++) Thread.sleep(10); // drawn, not yet shown
    exam.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    TestApp.settle(300);
    assertTrue(exam.isFinishing());
    // A confirmed exit in that window must still release the pager and the database.
    assertNull(exam.viewPager);
    assertNull(exam.database);
  }

  @Test
  public void handInScoresRightAnswersSavesTheRowAndShowsTheResult() {
    Page_Exam3 exam = openExam(TestApp.start());
    answer(exam, true);
    TestApp.settle(600);
    answer(exam, false);
    // 65 seconds on the fake clock is what lets the result time read 0:01:0x.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
    click(exam, R.id.jiaoquan);
    View dialog = TestApp.popup().getContentView();
    // Two questions are answered, so 22 − 2 = 20 remain.
    assertEquals("您还有20道题未做，是否交卷？", text(dialog, R.id.content));
    TestApp.click(dialog, R.id.btnOk);
    Page_ExamResult result = TestApp.follow(exam, Page_ExamResult.class, 2000);
    View r = result.getWindow().getDecorView();
    // One right single-choice answer at 1.5 points is the whole score; the wrong one adds nothing.
    assertEquals("1.5", text(r, R.id.score));
    String time = text(r, R.id.times);
    assertTrue(time, time.matches("0:01:0\\d"));
    assertEquals("初级会计实务", text(r, R.id.classic));
    assertEquals("不及格，继续努力！", text(r, R.id.words));
    SQLiteDatabase db = AppConfig.openDatabase(RuntimeEnvironment.getApplication());
    // Hand-in saves one row in examresult3 with the subject class, the score, the displayed time,
    // and per-question pairs.
    Cursor c = db.rawQuery("select class, score, time, data from examresult3", null);
    assertEquals(1, c.getCount());
    c.moveToFirst();
    assertEquals(1, c.getInt(0));
    assertEquals(1.5f, c.getFloat(1), 0f);
    assertEquals(time, c.getString(2));
    // The data column holds "id,userAnswer" pairs joined by "|", one for each of the 22 questions.
    // Unanswered questions end in -1.
    String[] pairs = c.getString(3).split("\\|");
    assertEquals(22, pairs.length);
    assertEquals(exam.questions.get(0).getId() + "," + exam.questions.get(0).getAnswer(), pairs[0]);
    assertTrue(pairs[2].endsWith(",-1"));
    c.close();
    db.close();
  }

  @Test
  public void resultBandsAtSixtyAndEightyFive() {
    TestApp.device();
    // 60 and 85 are each checked as the lowest score of their band. A whole score prints without
    // decimals, so 60f shows as "60".
    for (float score : new float[] {60f, 85f}) {
      Intent i = new Intent(RuntimeEnvironment.getApplication(), Page_ExamResult.class);
      i.putExtra("score", score);
      i.putExtra("times", "0:30:00");
      View r = Robolectric.buildActivity(Page_ExamResult.class, i).setup().get().getWindow().getDecorView();
      assertEquals(score == 60f ? "恭喜过关，继续努力吧！" : "太厉害了，我们看好你喔！", text(r, R.id.words));
      assertEquals(score == 60f ? "60" : "85", text(r, R.id.score));
    }
  }

  @Test
  public void timeUpAsksToHandInAndHandsIn() {
    Page_Exam3 exam = openExam(TestApp.start());
    // Two hours on the fake clock use up the 120-minute limit; the time-up popup is then polled
    // for, up to 60000.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
    assertTrue(TestApp.runUntil(() -> TestApp.popup().getContentView().findViewById(R.id.btnOk) != null
        && TestApp.popup().isShowing(), 60000));
    View dialog = TestApp.popup().getContentView();
    assertEquals("您已经用完了考试时间，请交卷！", text(dialog, R.id.content));
    // With btnBack hidden, the only way out of the time-up popup is to hand in.
    assertEquals(View.GONE, dialog.findViewById(R.id.btnBack).getVisibility());
    TestApp.click(dialog, R.id.btnOk);
    Page_ExamResult result = TestApp.follow(exam, Page_ExamResult.class, 2000);
    assertEquals("0", text(result.getWindow().getDecorView(), R.id.score));
    assertTrue(text(result.getWindow().getDecorView(), R.id.times).startsWith("2:00:"));
  }

  @Test
  public void backAsksBeforeLeavingAndTheResultScreenEndsTheExam() {
    MainActivity main = TestApp.start();
    Page_Exam3 exam = openExam(main);
    // Back asks first: the exam is not finishing until the dialog's positive button is pressed.
    exam.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("确定要退出考试吗？", shadowOf(ask).getMessage().toString());
    assertFalse(exam.isFinishing());
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    TestApp.settle(0);
    assertTrue(exam.isFinishing());
    // the left exam's countdown ends with it: no time-up dialog two hours later
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
    TestApp.settle(30000);
    assertFalse(TestApp.popup().isShowing());

    // the result's back key: the exit popup's 退出 ends the exam and the result
    Page_Exam3 second = openExam(main);
    Page_ExamResult result = handIn(second);
    result.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    PopupWindow exit = TestApp.popup();
    assertEquals("您还需要看看考试结果吗？", text(exit.getContentView(), R.id.content));
    // Confirming the result screen's exit popup finishes both the result screen and the exam
    // behind it.
    TestApp.click(exit.getContentView(), R.id.btnOk);
    assertTrue(result.isFinishing());
    assertTrue(second.isFinishing());

    // the result's back button asks, then does the same
    Page_Exam3 third = openExam(main);
    Page_ExamResult result3 = handIn(third);
    click(result3, R.id.Button_back);
    ask = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("是否退出？", shadowOf(ask).getMessage().toString());
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    TestApp.settle(0);
    assertTrue(result3.isFinishing());
    assertTrue(third.isFinishing());
  }
}
