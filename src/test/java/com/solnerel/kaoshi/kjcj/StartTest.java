package com.solnerel.kaoshi.kjcj;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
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
