/*
 * Robolectric tests of startup: the first start copies the question database and opens the main
 * shell, a later start skips the first-run popups and keeps the copied database, startup still
 * completes with the server unreachable, answers from an older database move over once, and
 * AppConfig.openDatabase returns null until the copy exists. serverDown makes the server
 * unreachable by pointing the HTTP proxy port at a closed port for the length of one runnable.
 */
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
    // fav=1 marks the copied database, so a second copy would show up as the mark being lost.
    db.execSQL("update exam set fav=1 where quesid=10001");
    db.close();
    // The popup in place before the second start is kept to check by identity that no new popup
    // opened.
    PopupWindow before = TestApp.popup();

    Page_Index index = Robolectric.buildActivity(Page_Index.class).setup().get();
    // The settle runs 8000 ms so any delayed popup or screen change has time to happen before the
    // checks.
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

  /** Runs {@code r} with the app's server out of reach. */
  static void serverDown(Runnable r) throws Exception {
    TestApp.device();
    int port;
    // Port 0 asks the system for a free port; the socket closes at once, so nothing listens there.
    try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
      port = closed.getLocalPort();
    }
    // HTTP requests go through the proxy port, so pointing it at the closed port makes the server
    // unreachable; finally restores the test server's port even if r fails.
    System.setProperty("http.proxyPort", String.valueOf(port));
    try {
      r.run();
    } finally {
      System.setProperty("http.proxyPort", String.valueOf(TestApp.server.port()));
    }
  }

  @Test
  public void startsWithTheServerDown() throws Exception {
    serverDown(() -> assertEquals("初级会计实务", TestApp.start().getActionBar().getTitle()));
  }

  @Test
  public void answersMoveFromTheOldDatabaseOnceWithTheServerDown() throws Exception {
    TestApp.device();
    new File(AppConfig.dataPath).mkdirs();
    SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(new File(AppConfig.dataPath, "data20191222.db"), null);
    // The old database has only exam and zhenti tables with answer and favourite columns, enough
    // for the migration to read.
    old.execSQL("create table exam(id integer primary key, quesid int, myanswer int, fav int)");
    old.execSQL("create table zhenti(id integer primary key, quesid int, myanswer int, fav int)");
    old.execSQL("insert into exam(quesid, myanswer, fav) values(10001, 2, 1)");
    old.close();
    serverDown(() -> {
      TestApp.start();
      // The first start moves the old answer 2 into the new database.
      assertEquals(2, Screens.intOf("select myanswer from exam where quesid=10001"));
      Screens.sql("update exam set myanswer=3 where quesid=10001"); // answered again since
      // A second launch must not copy the old answer over the newer 3.
      Robolectric.buildActivity(Page_Index.class).setup();
      TestApp.settle(8000);
    });
    assertEquals(3, Screens.intOf("select myanswer from exam where quesid=10001"));
  }

  @Test
  public void questionDatabaseOpensOnlyOnceCopied() {
    TestApp.device();
    // Before the first start nothing is copied, so openDatabase returns null.
    assertNull(AppConfig.openDatabase(RuntimeEnvironment.getApplication()));
    TestApp.start();
    SQLiteDatabase db = AppConfig.openDatabase(RuntimeEnvironment.getApplication());
    Cursor c = db.rawQuery("select * from class where fatherclassid=" + AppConfig.subjectId + " order by sortid", null);
    // The copied sample holds four chapters under the current subject.
    assertEquals(4, c.getCount());
    c.close();
    db.close();
  }
}
