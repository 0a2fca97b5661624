/*
 * Robolectric tests that, while payapp is unset, each VIP-only action opens the pay popup whose
 * button leads to PayActivityV2, and that a payapp flag whose qixiandate has passed is cleared.
 * They start the app through TestApp.start and use its popup, click and next helpers.
 * payPopupOpensPay checks the popup's text and button label, clicks the button and asserts
 * PayActivityV2 was started. Expiry dates are yyyy-MM-dd strings from the device clock, so day(0)
 * is today and day(-1) yesterday.
 */
package com.solnerel.pay;

import static com.solnerel.kaoshi.kjcj.TestApp.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.solnerel.kaoshi.kjcj.MainActivity;
import com.solnerel.kaoshi.kjcj.PageAbout;
import com.solnerel.kaoshi.kjcj.Page_ExamRecord3;
import com.solnerel.kaoshi.kjcj.Page_SwitchVIP;
import com.solnerel.kaoshi.kjcj.Page_Topic;
import com.solnerel.kaoshi.kjcj.R;
import com.solnerel.kaoshi.kjcj.TestApp;

import ui.AppConfig;

/** The VIP gates while unpaid, and a test-set VIP that has expired. */
@RunWith(RobolectricTestRunner.class)
public class GatesTest {

  static SharedPreferences flags() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("myflag", 0);
  }

  /**
   * offset * 86400000L is computed as a long: day(-1) subtracts 86,400,000 ms, one day back from
   * now.
   */
  static String day(int offset) {
    return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + offset * 86400000L));
  }

  /** The pay popup is showing; its "open" button starts PayActivityV2. */
  static void payPopupOpensPay(Activity from, String text) {
    // Only the content text is matched with contains, so a test passes the distinctive part of the
    // message.
    assertTrue(popup().isShowing());
    View v = popup().getContentView();
    assertTrue(((TextView) v.findViewById(R.id.content)).getText().toString().contains(text));
    assertEquals("开启权限", ((TextView) v.findViewById(R.id.btnBack)).getText().toString());
    click(v, R.id.btnBack);
    // next asserts the started activity's class, so any other target fails here.
    next(from, PayActivityV2.class);
  }

  static Page_Topic practice(MainActivity main) {
    click(main.getWindow().getDecorView(), R.id.btn_suiji);
    Page_Topic page = next(main, Page_Topic.class);
    // Waits up to 20000 ms of fake time for questions to load; the gates below need a non-empty
    // page.
    assertTrue(runUntil(() -> page.getQuestionCount() > 0, 20000));
    return page;
  }

  @Test
  public void practiceScreenGates() {
    Page_Topic page = practice(start());
    page.getDb().execSQL("update exam set myanswer=1");
    page.freeLimit = 20; // as if 20 free questions were used up: the sample bank is small
    page.sendLoadMessage(); // after a right answer
    settle(600);
    payPopupOpensPay(page, "继续做题查看答案解析需要开通VIP权限");

    click(page.getWindow().getDecorView(), R.id.btn_answer);
    payPopupOpensPay(page, "查看答案解析需要开通VIP权限");
    // After the gate the answer must stay hidden.
    assertFalse(page.showAnswer);
  }

  @Test
  public void menuGates() {
    MainActivity main = start();
    View root = main.getWindow().getDecorView();
    ((EditText) root.findViewById(R.id.text)).setText("会计");
    click(root, R.id.Button_search);
    payPopupOpensPay(main, "才能使用搜索题库功能");

    AppConfig.phone = "13800000000"; // logged in
    AppConfig.loggedIn = true;
    AppConfig.userName = "学员";
    AppConfig.userId = 1001;
    click(root, R.id.Button_biji);
    payPopupOpensPay(main, "才能查看所有笔记题目");

    SQLiteDatabase db = AppConfig.openDatabase(main);
    // One exam record so the records list has a row to click.
    db.execSQL("insert into examresult3(class,score,time,datetime,data) values(1,72,'100','2024-05-01 10:00','')");
    db.close();
    click(root, R.id.record);
    Page_ExamRecord3 records = next(main, Page_ExamRecord3.class);
    ListView list = (ListView) records.findViewById(R.id.itemlist);
    list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    payPopupOpensPay(records, "才能查看此次模拟考试的详细题目及解析");

    click(root, R.id.btn_about);
    PageAbout about = next(main, PageAbout.class);
    assertEquals(View.GONE, about.findViewById(R.id.btn_backup).getVisibility());
    assertEquals(View.GONE, about.findViewById(R.id.btn_switchphone).getVisibility());
    // Built directly, because About hides its button while unpaid.
    Page_SwitchVIP sw = Robolectric.buildActivity(Page_SwitchVIP.class).setup().get();
    click(sw.getWindow().getDecorView(), R.id.btn_commit);
    assertEquals("当前手机不是VIP用户，没有操作权限！", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void expiredVipIsDroppedAtStartAndOnThePracticeScreen() {
    TestApp.device();
    // A VIP flag with yesterday's expiry, written before start so the start-up check sees it.
    flags().edit().putBoolean("payapp", true).putString("qixiandate", day(-1)).commit();
    MainActivity main = start();
    assertTrue(ShadowToast.showedToast("VIP权限已经过期！"));
    assertFalse(flags().getBoolean("payapp", false));
    assertNull(flags().getString("qixiandate", null));

    flags().edit().putBoolean("payapp", true).putString("qixiandate", day(0)).commit();
    practice(main);
    assertTrue(flags().getBoolean("payapp", false)); // the last day still counts
    flags().edit().putString("qixiandate", day(-1)).putString("WXOutTradNo", "0123456789abcdef").commit();
    // Yesterday's expiry and a pending order id are set after start, so this time the practice
    // screen, not start-up, must clear all three keys.
    practice(main);
    assertFalse(flags().getBoolean("payapp", false));
    assertNull(flags().getString("qixiandate", null));
    assertNull(flags().getString("WXOutTradNo", null));
  }
}
