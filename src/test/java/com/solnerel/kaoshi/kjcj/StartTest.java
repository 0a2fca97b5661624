package com.solnerel.kaoshi.kjcj;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.PopupWindow;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ui.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void launcherCopiesTheDatabaseAndOpensTheShell() {
    MainActivity main = TestApp.start();
    assertTrue(new File(AppConfig.dataPath, AppConfig.databaseName).exists());
    assertEquals("初级会计实务", main.getActionBar().getTitle());
  }

  @Test
  public void secondStartSkipsPrivacyAndIntroductionAndKeepsTheDatabase() {
    TestApp.start();
    SQLiteDatabase db = AppConfig.openDatabase(RuntimeEnvironment.getApplication());
    db.execSQL("update exam set fav=1 where quesid=10001");
    db.close();
    PopupWindow before = TestApp.popup();

    Page_Index index = Robolectric.buildActivity(Page_Index.class).setup().get();
    TestApp.settle(8000);
    assertSame("no privacy or permission popup", before, TestApp.popup());
    TestApp.next(index, MainActivity.class);
    db = AppConfig.openDatabase(RuntimeEnvironment.getApplication());
    Cursor c = db.rawQuery("select fav from exam where quesid=10001", null);
    c.moveToFirst();
    assertEquals("the database was not copied again", 1, c.getInt(0));
    c.close();
    db.close();
  }

  @Test
  public void startsWithTheServerDown() throws Exception {
    TestApp.device();
    int port;
    try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
      port = closed.getLocalPort();
    }
    System.setProperty("http.proxyPort", String.valueOf(port));
    try {
      MainActivity main = TestApp.start();
      assertEquals("初级会计实务", main.getActionBar().getTitle());
    } finally {
      System.setProperty("http.proxyPort", String.valueOf(TestApp.server.port()));
    }
  }

  @Test
  public void questionDatabaseOpensOnlyOnceCopied() {
    TestApp.device();
    assertNull(AppConfig.openDatabase(RuntimeEnvironment.getApplication()));
    TestApp.start();
    SQLiteDatabase db = AppConfig.openDatabase(RuntimeEnvironment.getApplication());
    Cursor c = db.rawQuery("select * from class where fatherclassid=" + AppConfig.subjectId + " order by sortid", null);
    assertEquals(4, c.getCount());
    c.close();
    db.close();
  }
}
