/*
 * Robolectric tests of the standalone screens: sharing, the about page, the web page with its
 * consent choice and the introduction pager. Each test builds its activity through open, clicks
 * views on its decor view with TestApp.click, and checks the intents the shadow recorded, popping
 * them in start order with getNextStartedActivity, together with toasts, popups, the clipboard and
 * preferences. The service-hours test changes the JVM's default time zone and restores it in
 * finally so later tests see the original.
 */
package com.solnerel.kaoshi.kjcj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.solnerel.share.Page_Share;

import ui.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

  /**
   * Starts the activity with an explicit intent and takes it through setup, so its views exist
   * when it returns; null extras leave the intent bare.
   */
  private static <T extends android.app.Activity> T open(Class<T> type, Bundle extras) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
    if (extras != null) intent.putExtras(extras);
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  @Test
  public void shareStartsSmsMailAndOther() {
    Page_Share share = open(Page_Share.class, null);
    TestApp.click(share.getWindow().getDecorView(), R.id.btn_sms);
    // Each click's intent is taken from the shadow in order, so every button is checked against
    // the intent it started itself.
    Intent sms = shadowOf(share).getNextStartedActivity();
    assertEquals("smsto:", sms.getDataString());
    assertTrue(sms.getStringExtra("sms_body").contains(share.shareUrl));
    TestApp.click(share.getWindow().getDecorView(), R.id.btn_mail);
    Intent mail = shadowOf(share).getNextStartedActivity();
    // Mail goes through a chooser; the message intent it wraps carries the rfc822 type.
    assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
    assertEquals("message/rfc822", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    TestApp.click(share.getWindow().getDecorView(), R.id.btn_other);
    Intent other = shadowOf(share).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, other.getAction());
    assertTrue(other.getStringExtra(Intent.EXTRA_TEXT).contains(share.shareText));
  }

  @Test
  public void aboutShowsVersionAndSnCopiesItAndOpensPages() {
    TestApp.device();
    PageAbout about = open(PageAbout.class, null);
    View root = about.getWindow().getDecorView();
    assertEquals("软件版本：8.0", ((TextView) root.findViewById(R.id.txt_ver)).getText().toString());
    // The serial is read from AppConfig, the same source the page shows, so the label and the
    // copied text are checked against it.
    String sn = AppConfig.getDeviceSn(about);
    assertEquals("SN: " + sn, ((TextView) root.findViewById(R.id.txt_sn)).getText().toString());
    TestApp.click(root, R.id.btn_copysn);
    ClipboardManager cm = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
    // The copy button puts the serial alone, without the SN prefix, on the clipboard.
    assertEquals(sn, cm.getPrimaryClip().getItemAt(0).getText().toString());

    TestApp.click(root, R.id.btn_introduce);
    Intent web = shadowOf(about).getNextStartedActivity();
    assertEquals(Page_WebDis.class.getName(), web.getComponent().getClassName());
    assertEquals("http://coupon.example/data/kjcj/web/gaige.html", web.getStringExtra("url"));
    assertEquals("考试政策", web.getStringExtra("name"));
    TestApp.click(root, R.id.btn_yinsi);
    web = shadowOf(about).getNextStartedActivity();
    assertEquals(AppConfig.privacyUrl, web.getStringExtra("url"));
    // The privacy page opens in mode 10, the mode in which the web page shows its consent choice
    // in the next test.
    assertEquals(10, web.getIntExtra("mode", 0));
  }

  /** The QQ button follows the service hours of the device's clock: 9–19 h on weekdays. */
  @Test
  public void aboutQqButtonKeepsServiceHours() {
    // The default zone is saved because the loop replaces it for the whole JVM.
    TimeZone old = TimeZone.getDefault();
    try {
      for (int hour : new int[] {3, 10}) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks the offset that makes the local hour equal hour, kept within -12..+11: with UTC at
        // 20, hour 3 gives floorMod(-5, 24) - 12 = 7, so GMT+7, and hour 10 gives 2 - 12 = -10, so
        // GMT-10.
        int offset = Math.floorMod(hour - utcHour + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
        // The weekday is read in the new zone, since shifting the zone can move the date.
        int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        PageAbout about = open(PageAbout.class, null);
        TestApp.click(about.getWindow().getDecorView(), R.id.btn_qq);
        Intent qq = shadowOf(about).getNextStartedActivity();
        // At 3 h the button starts nothing and shows the service-hours toast.
        if (hour == 3) {
          assertNull(qq);
          assertTrue(ShadowToast.getTextOfLatestToast().startsWith("人工客服在线时间"));
        } else if (weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY) {
          // At 10 h on a weekend it starts nothing and shows a popup instead.
          assertNull(qq);
          assertTrue(TestApp.popup().isShowing());
        } else {
          // At 10 h on a weekday it opens the chat URI with the configured service number.
          assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=" + AppConfig.serviceQq, qq.getDataString());
        }
      }
    } finally {
      TimeZone.setDefault(old);
    }
  }

  @Test
  public void webPageLoadsItsUrlAndWithdrawingConsentSignsOut() {
    TestApp.device();
    // Both the saved login and AppConfig's fields are set, so withdrawing consent has stored and
    // in-memory sign-in to clear.
    RuntimeEnvironment.getApplication().getSharedPreferences("mylogin", 0).edit().putBoolean("login", true).commit();
    AppConfig.loggedIn = true;
    AppConfig.cookie = "kjcjsid=1";
    // MainActivity.instance is given a live activity because withdrawing consent is expected to
    // finish it too.
    MainActivity.instance = Robolectric.buildActivity(MainActivity.class).setup().get();
    Bundle extras = new Bundle();
    extras.putString("url", AppConfig.privacyUrl);
    extras.putString("name", "隐私政策");
    extras.putInt("mode", 10);
    Page_WebDis page = open(Page_WebDis.class, extras);
    View root = page.getWindow().getDecorView();
    assertEquals(AppConfig.privacyUrl, shadowOf((WebView) root.findViewById(R.id.webView)).getLastLoadedUrl());
    assertEquals("隐私政策", ((TextView) root.findViewById(R.id.txt_name)).getText().toString());
    // In mode 10 the consent buttons are visible.
    assertEquals(View.VISIBLE, root.findViewById(R.id.xuanze).getVisibility());

    TestApp.click(root, R.id.btncancel);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    // The negative button of the confirmation dialog withdraws consent; settle lets the work it
    // posts run before the checks.
    TestApp.settle(0);
    assertFalse(AppConfig.loggedIn);
    assertNull(AppConfig.cookie);
    assertTrue(page.getSharedPreferences("mylogin", 0).getAll().isEmpty());
    // The yinsiopen89 flag in the yinsi preferences ends up true.
    assertTrue(page.getSharedPreferences("yinsi", 0).getBoolean("yinsiopen89", false));
    assertTrue(page.isFinishing());
    assertTrue(MainActivity.instance.isFinishing());
  }

  @Test
  public void introductionHasFourPagesAndTheLastOpensTheMainScreen() {
    TestApp.device();
    Bundle extras = new Bundle();
    extras.putInt("pagein", 0);
    PageIntroduce intro = open(PageIntroduce.class, extras);
    for (int page = 1; page < 4; page++) {
      long t = SystemClock.uptimeMillis();
      // Each swipe is a DOWN at x 600, a MOVE to 300 and an UP at 100 with rising event times, a
      // leftward drag that turns one page; three swipes go from page 0 to 3.
      intro.pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 300, 0));
      intro.pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, 300, 0));
      intro.pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 300, 0));
      assertEquals(page, intro.pager.getCurrentItem());
    }
    ImageView lastDot = intro.findViewById(R.id.r4);
    // On the last page the fourth indicator shows the og drawable.
    assertEquals(R.drawable.og, shadowOf(lastDot.getDrawable()).getCreatedFromResId());
    // The start button sits inside the pager's last page and opens MainActivity.
    TestApp.click(intro.pager, R.id.kaishi);
    assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
  }
}
