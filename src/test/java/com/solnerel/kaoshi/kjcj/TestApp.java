package com.solnerel.kaoshi.kjcj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.PopupWindow;

import java.io.File;
import java.time.Duration;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import server.AppServer;
import ui.AppConfig;

/**
 * Runs the app as a device would under Robolectric: external storage mounted, the app's server
 * replaced by stubs/server reached through the JVM's proxy setting, and the launcher chain driven
 * the way a user does.
 */
public final class TestApp {
  public static AppServer server;

  /** The device and the server, before an app's start; each test begins on a fresh install. */
  public static void device() {
    if (server == null) {
      try {
        server = AppServer.start(0);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", String.valueOf(server.port()));
      System.setProperty("http.nonProxyHosts", "");
    }
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Application app = RuntimeEnvironment.getApplication();
    if (app != installedOn) { // a new test: a fresh install on a device with an id
      installedOn = app;
      deleteAll(new File(AppConfig.dataPath));
      Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
      // the app also asks Settings.System for it, which a device answers from Settings.Secure
      Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
    }
  }

  private static Application installedOn;

  private static void deleteAll(File f) {
    File[] children = f.listFiles();
    if (children != null) for (File c : children) deleteAll(c);
    f.delete();
  }

  /** Runs the main looper in steps of fake time, letting background threads work, until done. */
  public static boolean runUntil(BooleanSupplier done, long fakeMillis) {
    for (long t = 0; t <= fakeMillis; t += 50) {
      if (done.getAsBoolean()) return true;
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
    return done.getAsBoolean();
  }

  public static void settle(long fakeMillis) {
    runUntil(() -> false, fakeMillis);
  }

  /** The activity that {@code from} started last, created and resumed. */
  public static <T extends Activity> T next(Activity from, Class<T> type) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertNotNull("nothing started from " + from, intent);
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** Waits until {@code from} starts an activity, then opens it. */
  public static <T extends Activity> T follow(Activity from, Class<T> type, long fakeMillis) {
    runUntil(() -> shadowOf(from).peekNextStartedActivity() != null, fakeMillis);
    return next(from, type);
  }

  public static PopupWindow popup() {
    return shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
  }

  public static void click(View root, int id) {
    View v = root.findViewById(id);
    assertNotNull("no view " + id, v);
    v.performClick();
  }

  /** The launcher chain: privacy popup agreed, permissions granted, on to MainActivity. */
  public static MainActivity start() {
    return start((name, view) -> {});
  }

  /** The same, showing each screen it passes to {@code screens}. */
  public static MainActivity start(BiConsumer<String, View> screens) {
    device();
    Page_Index index = Robolectric.buildActivity(Page_Index.class).setup().get();
    screens.accept("index", index.getWindow().getDecorView());
    runUntil(() -> popup() != null && popup().isShowing(), 2000);
    if (popup() != null && popup().isShowing()) {
      screens.accept("privacy", popup().getContentView());
      click(popup().getContentView(), R.id.btnOk); // privacy: agree
      screens.accept("permissions", popup().getContentView());
      click(popup().getContentView(), R.id.btnOk); // permissions: open
      shadowOf(index).getNextStartedActivity(); // the system's permission dialog
      String[] asked = index.permissions;
      shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(asked);
      index.onRequestPermissionsResult(Page_Index.REQUEST_CODE, asked, new int[] {
          PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    }
    runUntil(() -> shadowOf(index).peekNextStartedActivity() != null, 20000);
    Intent intent = shadowOf(index).peekNextStartedActivity();
    if (intent.getComponent().getClassName().equals(PageIntroduce.class.getName())) {
      PageIntroduce intro = next(index, PageIntroduce.class);
      for (int page = 0; page < 4; page++) {
        intro.pager.setCurrentItem(page);
        screens.accept("intro" + (page + 1), intro.getWindow().getDecorView());
      }
      click(intro.pager, R.id.kaishi);
      MainActivity main = next(intro, MainActivity.class);
      screens.accept("main", main.getWindow().getDecorView());
      return main;
    }
    MainActivity main = next(index, MainActivity.class);
    screens.accept("main", main.getWindow().getDecorView());
    return main;
  }
}
