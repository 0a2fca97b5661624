/*
 * Robolectric tests of the main screen shell: each starts MainActivity through TestApp.start on
 * the sample database and checks the bottom tabs' fragments and list sizes, the sliding menus and
 * the double back press, and the settings fragment's night mode, subject switch, data clearing and
 * logout. tab reads the fragment in the tab container, rows counts the rows of whatever list is
 * showing, and settings reads the settings fragment from the menu frame.
 */
package com.solnerel.kaoshi.kjcj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ui.ChapterFragment;
import app.ui.ChapterListFragment;
import app.ui.DagangFragment;
import app.ui.ExamListFragment;
import app.ui.SettingsFragment;
import ui.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

  private static Fragment tab(MainActivity main) {
    return main.getFragmentManager().findFragmentById(R.id.realtabcontent);
  }

  /**
   * Returns 0 when the list has no adapter yet, so a tab that has not loaded reads as empty
   * instead of failing.
   */
  private static int rows(MainActivity main) {
    ListAdapter a = ((ListView) main.findViewById(R.id.itemlist)).getAdapter();
    return a == null ? 0 : a.getCount();
  }

  @Test
  public void tabsShowTheirListsFromTheSampleDatabase() {
    MainActivity main = TestApp.start();
    // settle gives the fragment time to load its list from the database before counting.
    TestApp.settle(500);
    assertTrue(tab(main) instanceof ChapterListFragment);
    assertEquals("25", ((TextView) main.findViewById(R.id.allnum)).getText().toString());
    assertEquals(4 + 1, rows(main)); // four chapters under the header
    // Each tab button is clicked through its own view; the longer settle for the fourth tab gives
    // its fragment more time to appear.
    TestApp.click(main.findViewById(R.id.btn2), R.id.btn2);
    TestApp.settle(500);
    assertTrue(tab(main) instanceof ChapterFragment);
    assertEquals(2, rows(main));
    TestApp.click(main.findViewById(R.id.btn3), R.id.btn3);
    TestApp.settle(500);
    assertTrue(tab(main) instanceof ExamListFragment);
    assertEquals(2, rows(main));
    TestApp.click(main.findViewById(R.id.btn4), R.id.btn4);
    TestApp.settle(2000);
    assertTrue(tab(main) instanceof DagangFragment);
  }

  @Test
  public void menusOpenAndBackTwiceLeaves() {
    MainActivity main = TestApp.start();
    // btn_moreuse opens the secondary menu; showContent closes it before the home button is tried.
    main.onOptionsItemSelected(new RoboMenuItem(R.id.btn_moreuse));
    assertTrue(main.mSlidingMenu.isSecondaryMenuShowing());
    main.mSlidingMenu.showContent();
    main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    // The first home press opens the primary menu only, and the second closes it.
    assertTrue(main.mSlidingMenu.isMenuShowing() && !main.mSlidingMenu.isSecondaryMenuShowing());
    main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    assertFalse(main.mSlidingMenu.isMenuShowing());

    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    // The first back press is consumed and only shows the exit toast.
    assertEquals("再按一次退出华云题库！", ShadowToast.getTextOfLatestToast());
    assertFalse(main.isFinishing());
    SecurityManager old = System.getSecurityManager();
    // The second back press calls System.exit; this manager turns that call into an exception so
    // the JVM keeps running, and allows every other permission check so the old manager can be
    // restored.
    System.setSecurityManager(new SecurityManager() {
      @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
      @Override public void checkPermission(java.security.Permission p) {}
    });
    try {
      main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
      // Reaching this line means the second press did not exit.
      fail("the second back within 2 s leaves");
    } catch (SecurityException left) {
      // The activity is already finishing when the exit call is made.
      assertTrue(main.isFinishing());
    } finally {
      System.setSecurityManager(old);
    }
  }

  private static SettingsFragment settings(MainActivity main) {
    return (SettingsFragment) main.getFragmentManager().findFragmentById(R.id.menu_frame_id);
  }

  @Test
  public void settingsNightModeAndSubject() {
    MainActivity main = TestApp.start();
    SettingsFragment s = settings(main);
    TestApp.click(s.getView(), R.id.btn_nightmode);
    assertTrue(AppConfig.nightMode);
    // Night mode is held both in AppConfig and in the myflag preferences.
    assertTrue(main.getSharedPreferences("myflag", 0).getBoolean("nightmode", false));

    TestApp.click(s.getView(), R.id.lay_ke2);
    TestApp.settle(500);
    // Choosing the second subject renames the action bar, stores subject id 2 and reloads the
    // chapter list, whose total drops from 25 to 24.
    assertEquals("经济法基础", main.getActionBar().getTitle());
    assertEquals(2, main.getSharedPreferences("myflag", 0).getInt("OursKemuID", 0));
    assertTrue(tab(main) instanceof ChapterListFragment);
    assertEquals("24", ((TextView) main.findViewById(R.id.allnum)).getText().toString());
  }

  @Test
  public void clearDataEmptiesCountersAndDatabaseThenRestarts() {
    MainActivity main = TestApp.start();
    SharedPreferences flag = main.getSharedPreferences("myflag", 0);
    // Progress counters for one chapter key and the night mode flag are seeded to tell what
    // clearing resets from what it keeps.
    flag.edit().putInt("donenum_概述101", 3).putInt("pagenow_概述101", 2).putBoolean("nightmode", true).commit();
    TestApp.click(settings(main).getView(), R.id.btn_clear);
    AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Clearing ends by starting another activity; the wait lasts up to 3 s.
    assertTrue(TestApp.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 3000));
    assertEquals(0, flag.getInt("donenum_概述101", -1));
    assertEquals(0, flag.getInt("pagenow_概述101", -1));
    // Night mode survives the clear while the counters return to 0.
    assertTrue(flag.getBoolean("nightmode", false));
    // The copied question database file is deleted.
    assertFalse(new File(AppConfig.dataPath, AppConfig.databaseName).exists());
    assertEquals(Page_Index.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void logoutClearsTheSavedLogin() {
    TestApp.device();
    // The saved login is written before start, so the app reads itself as signed in on launch.
    RuntimeEnvironment.getApplication().getSharedPreferences("mylogin", 0).edit().putBoolean("login", true)
        .putString("cookie", "kjcjsid=1").putString("username", "小王").putInt("userid", 1001).commit();
    MainActivity main = TestApp.start();
    assertTrue(AppConfig.loggedIn);
    // With a user signed in, the login button signs out: the state, the mylogin preferences and
    // the name label are all reset.
    TestApp.click(settings(main).getView(), R.id.btn_login);
    assertFalse(AppConfig.loggedIn);
    assertTrue(main.getSharedPreferences("mylogin", 0).getAll().isEmpty());
    assertEquals("尚未登录", ((TextView) settings(main).getView().findViewById(R.id.username)).getText().toString());
  }
}
