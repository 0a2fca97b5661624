package com.solnerel.kaoshi.kjcj;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import app.ui.QuestionFragment2;
import ui.AppConfig;

/** Small helpers for driving the practice screens as a user does. */
final class Screens {

  static SharedPreferences myflag() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("myflag", Context.MODE_PRIVATE);
  }

  /** The test's own purchase: paid until a date far ahead. */
  static void pay() {
    myflag().edit().putBoolean("payapp", true).putString("qixiandate", "2099-12-31").commit();
  }

  /** Runs SQL on the question database as stored on the device. */
  static void sql(String sql, Object... args) {
    SQLiteDatabase db = AppConfig.openDatabase(RuntimeEnvironment.getApplication());
    db.execSQL(sql, args);
    db.close();
  }

  static int intOf(String sql) {
    SQLiteDatabase db = AppConfig.openDatabase(RuntimeEnvironment.getApplication());
    Cursor c = db.rawQuery(sql, null);
    int v = c.moveToFirst() ? c.getInt(0) : -99;
    c.close();
    db.close();
    return v;
  }

  /** The fragment a main tab put on screen. */
  static Fragment tab(MainActivity main, int button) {
    if (button != 0) TestApp.click(main.findViewById(R.id.content_frame_id), button);
    TestApp.settle(100);
    return main.getFragmentManager().findFragmentById(R.id.realtabcontent);
  }

  /** Opens the practice screen {@code from} started and waits for its questions. */
  static Page_Topic topic(Activity from) {
    Page_Topic t = TestApp.follow(from, Page_Topic.class, 2000);
    TestApp.runUntil(() -> t.viewPager != null && page(t) != null, 5000);
    return t;
  }

  /** The view of the question now shown. */
  static View page(Page_Topic t) {
    for (Fragment f : t.getFragmentManager().getFragments())
      if (f instanceof QuestionFragment2 && ((QuestionFragment2) f).questionIndex == t.viewPager.getCurrentItem())
        return f.getView();
    return null;
  }

  static String pages(Page_Topic t) {
    return text(t.getWindow().getDecorView(), R.id.pages);
  }

  static int quesid(Page_Topic t) {
    return t.questions.get(t.viewPager.getCurrentItem()).getQuesId();
  }

  /** Taps a view of the current question, then lets the screen react. */
  static void tap(Page_Topic t, int id) {
    TestApp.click(page(t), id);
    TestApp.settle(700);
  }

  static void press(Activity a, int id) {
    TestApp.click(a.getWindow().getDecorView(), id);
    TestApp.settle(300);
  }

  static String text(View root, int id) {
    View v = root.findViewById(id);
    assertNotNull("no view " + id, v);
    return ((TextView) v).getText().toString();
  }

  static void type(View root, int id, String s) {
    ((EditText) root.findViewById(id)).setText(s);
  }

  /** Finds a visible view showing exactly this text. */
  static View withText(View root, String s) {
    if (root instanceof TextView && s.equals(((TextView) root).getText().toString())) return root;
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        View v = withText(((ViewGroup) root).getChildAt(i), s);
        if (v != null) return v;
      }
    return null;
  }

  /** Opens the right menu from the action bar and taps one of its entries. */
  static void rightMenu(MainActivity main, int id) {
    shadowOf(main).clickMenuItem(R.id.btn_moreuse);
    TestApp.click(main.findViewById(R.id.right_frame_id), id);
    TestApp.settle(100);
  }

  /** The row of a list that shows this text. */
  static View row(AbsListView list, String title) {
    TestApp.settle(100);
    View v = withText(list, title);
    assertNotNull("no row " + title, v);
    return list.getChildAt(list.getPositionForView(v) - list.getFirstVisiblePosition());
  }

  static void clickRow(AbsListView list, String title) {
    View row = row(list, title);
    int pos = list.getPositionForView(row);
    list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
    TestApp.settle(300);
  }

  /** The page last given to a web view, as it reads. */
  static String shown(WebView w) {
    ShadowWebView.LoadData d = shadowOf(w).getLastLoadData();
    return "base64".equals(d.encoding) ? new String(Base64.decode(d.data, Base64.DEFAULT), StandardCharsets.UTF_8) : d.data;
  }

  static void back(Activity a) {
    a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
  }
}
