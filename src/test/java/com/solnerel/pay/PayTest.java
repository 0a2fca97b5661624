/*
 * Robolectric tests of the pay screen, the activation code and VIP recovery, where every attempt
 * to pay, activate or recover ends with payapp false because each server or payment answer is a
 * refusal or a failure. settings finds the menu fragment's view, openPay clicks its VIP button and
 * opens PayActivityV2, and the toast helpers read ShadowToast's latest text. So a test resets
 * ShadowToast between two waits for the same text. Order ids under WXOutTradNo and ZFBOutTradNo in
 * myflag show whether an order was made, kept or dropped.
 */
package com.solnerel.pay;

import static com.solnerel.kaoshi.kjcj.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.solnerel.kaoshi.kjcj.MainActivity;
import com.solnerel.kaoshi.kjcj.R;
import com.solnerel.kaoshi.kjcj.TestApp;
import com.solnerel.kaoshi.kjcj.wxapi.WXPayEntryActivity;

import app.payment.PayConfig;
import ui.AppConfig;

/** Buying VIP, the activation code and recovering VIP, all against stand-ins that answer unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

  /**
   * The view of the fragment in menu_frame_id, where the VIP and recover-VIP buttons are.
   */
  static View settings(MainActivity main) {
    return main.getFragmentManager().findFragmentById(R.id.menu_frame_id).getView();
  }

  static PayActivityV2 openPay(MainActivity main) {
    click(settings(main), R.id.btn_vip);
    return next(main, PayActivityV2.class);
  }

  static SharedPreferences flags(Activity a) {
    return a.getSharedPreferences("myflag", 0);
  }

  /**
   * Only the latest toast is read; an earlier one with the wanted text is not seen.
   */
  static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  static boolean toastIs(String text) {
    return text.equals(ShadowToast.getTextOfLatestToast());
  }

  /**
   * getCreatedFromResId gives the drawable resource an ImageView shows, used to check the selected
   * and unselected pay marks.
   */
  static int imageOf(Activity a, int id) {
    return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  @Test
  public void planListFromTheConfigAndAlipayEndsUnpaid() {
    TestApp.device();
    // Plans are split by |; each is three prices joined by :, then ^ days ^ label. Row 1 below
    // shows the first price as the price and the third as the old price, and the button shows the
    // first price for Alipay (29.6) and the second for WeChat (28.6).
    server.config.put("priceinfo", "12.5:11.5:30^90^季度包(90天)|29.6:28.6:68.8^365^1年包(365天)");
    PayActivityV2 pay = openPay(start());
    ListView list = (ListView) pay.findViewById(R.id.pricelist);
    assertEquals(2, list.getAdapter().getCount());
    View row = list.getAdapter().getView(1, null, list);
    assertEquals("1年包(365天)", ((TextView) row.findViewById(R.id.info)).getText().toString());
    assertEquals("￥29.6", ((TextView) row.findViewById(R.id.price)).getText().toString());
    assertEquals("68.8元", ((TextView) row.findViewById(R.id.oldprice)).getText().toString());
    Button payButton = (Button) pay.findViewById(R.id.unifiedorder_btn);
    assertEquals("立即支付12.5元", payButton.getText().toString());
    // halfYearDays follows the selected plan's days: 90 for the default first plan, 365 after row
    // 1 is clicked.
    assertEquals(90, PayConfig.halfYearDays);

    list.performItemClick(row, 1, 1);
    assertEquals(365, PayConfig.halfYearDays);
    click(pay.getWindow().getDecorView(), R.id.btn_weixin);
    assertEquals(R.drawable.pay_select_on, imageOf(pay, R.id.select_weixin));
    assertEquals(R.drawable.pay_select_off, imageOf(pay, R.id.select_zhifubao));
    assertEquals("立即支付28.6元", payButton.getText().toString());
    click(pay.getWindow().getDecorView(), R.id.btn_zhifubao);
    assertEquals(R.drawable.pay_select_on, imageOf(pay, R.id.select_zhifubao));
    assertEquals("立即支付29.6元", payButton.getText().toString());

    payButton.performClick(); // the Alipay stand-in answers 6001: the user left the payment
    assertTrue(runUntil(() -> toastIs("支付失败！"), 5000));
    // A failed payment starts no activity and stores no Alipay order id.
    assertNull(shadowOf(pay).getNextStartedActivity());
    assertNull(flags(pay).getString("ZFBOutTradNo", null));

    // The result screen as Alipay's paid answer would open it: the server finds no payment.
    Intent paid = new Intent(pay, WXPayEntryActivity.class).putExtra("trade_no", "2024010122001400000001");
    // Built with a trade_no extra; the days line shows 365 from the plan last selected above.
    WXPayEntryActivity result = Robolectric.buildActivity(WXPayEntryActivity.class, paid).setup().get();
    TextView text = (TextView) result.findViewById(R.id.result_txt);
    assertTrue(runUntil(() -> text.getText().toString().equals("支付宝支付失败！"), 20000));
    assertEquals("365天", ((TextView) result.findViewById(R.id.buydays)).getText().toString());
    assertFalse(flags(pay).getBoolean("payapp", false));
  }

  @Test
  public void weChatPrepayFailsAndBackRechecksTheOrder() {
    PayActivityV2 pay = openPay(start());
    click(pay.getWindow().getDecorView(), R.id.btn_weixin);
    click(pay.getWindow().getDecorView(), R.id.unifiedorder_btn); // WeChat's https host is unreachable
    assertTrue(runUntil(() -> toastIs("获取支付信息失败！"), 20000));
    // An order id is stored even though the prepay request failed.
    String order = flags(pay).getString("WXOutTradNo", null);
    assertNotNull(order);

    // Back finishes the screen and sets off a query of the saved order.
    pay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertTrue(pay.isFinishing());
    assertTrue(runUntil(() -> toastIs("支付订单查询失败！"), 20000));
    assertEquals(order, flags(pay).getString("WXOutTradNo", null)); // WxOrderTask keeps it on failure
    assertFalse(flags(pay).getBoolean("payapp", false));
  }

  @Test
  public void alreadyPaidIsNotAskedToPayAgain() {
    PayActivityV2 pay = openPay(start());
    // payapp with a far-off expiry makes the app count as paid.
    flags(pay).edit().putBoolean("payapp", true).putString("qixiandate", "2099-01-01").commit();
    click(pay.getWindow().getDecorView(), R.id.unifiedorder_btn);
    assertEquals("您已经开启了高级权限，无需再次支付！谢谢！", toast());
    // No order of either kind is made.
    assertNull(flags(pay).getString("WXOutTradNo", null));
    assertNull(flags(pay).getString("ZFBOutTradNo", null));
  }

  @Test
  public void pendingOrdersAtStartAreCheckedAndStayUnpaid() {
    TestApp.device();
    SharedPreferences f = RuntimeEnvironment.getApplication().getSharedPreferences("myflag", 0);
    // Both pending order ids are written before start, which checks them.
    f.edit().putString("WXOutTradNo", "0123456789abcdef0123456789abcdef").putString("ZFBOutTradNo", "2024010112000012345").commit();
    start();
    assertTrue(runUntil(() -> ShadowToast.showedToast("支付订单查询失败！"), 20000)); // WeChat's orderquery unreachable
    // VipActivateTask from Page_Index and, for the Alipay order, from MainActivity: both refused
    assertTrue(runUntil(() -> server.requestLog.stream().filter(r -> r.contains("api/AndroidCheckTwo")).count() >= 2, 30000));
    settle(1000);
    assertFalse(f.getBoolean("payapp", false));
    // The failed checks leave both order ids as they were.
    assertEquals("0123456789abcdef0123456789abcdef", f.getString("WXOutTradNo", null));
    assertEquals("2024010112000012345", f.getString("ZFBOutTradNo", null));
  }

  @Test
  public void activationCodeIsRefused() {
    PayActivityV2 pay = openPay(start());
    click(pay.getWindow().getDecorView(), R.id.btn_vip);
    Page_FCode fcode = next(pay, Page_FCode.class);
    click(fcode.getWindow().getDecorView(), R.id.fnactive); // empty code: sent as it is
    assertTrue(runUntil(() -> toastIs("激活码无效"), 20000));
    // Reset so the second wait needs a new toast, not the first one with the same text.
    ShadowToast.reset();
    ((EditText) fcode.findViewById(R.id.fcode)).setText("VIP-2024-ABCD");
    click(fcode.getWindow().getDecorView(), R.id.fnactive);
    assertTrue(runUntil(() -> toastIs("激活码无效"), 20000));
    // Two requests show that both attempts, the empty one included, reached the server.
    assertEquals(2, server.requestLog.stream().filter(r -> r.contains("api/FCodeActive")).count());
    assertFalse(flags(fcode).getBoolean("payapp", false));
    assertNull(flags(fcode).getString("qixiandate", null));
  }

  @Test
  public void recoverVipScreen() {
    MainActivity main = start();
    click(settings(main), R.id.btn_getvip);
    Page_GetVIP vip = next(main, Page_GetVIP.class);
    View root = vip.getWindow().getDecorView();
    // The SN as the app computes it; the label, the clipboard and the report's contact are all
    // checked against it.
    String sn = AppConfig.getDeviceSn(vip);
    assertEquals("APP：初级会计考试(" + AppConfig.appVersion + ")", ((TextView) vip.findViewById(R.id.appname)).getText().toString());
    assertEquals(" SN：" + sn, ((TextView) vip.findViewById(R.id.imeis)).getText().toString());

    click(root, R.id.btn_copysn);
    ClipboardManager cm = (ClipboardManager) vip.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals(sn, cm.getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals("已复制SN到剪贴板。", toast());

    click(root, R.id.btn_getvip);
    assertTrue(runUntil(() -> toastIs("找回VIP权限失败！如果您是付费用户，请与我们联系！"), 30000));
    assertFalse(flags(vip).getBoolean("payapp", false));

    click(root, R.id.btn_jiucuo);
    View form = popup().getContentView();
    click(form, R.id.btnOk);
    assertEquals("内容不能为空！", toast());
    ((EditText) form.findViewById(R.id.contentTxt)).setText("付款后没有开通");
    ((EditText) form.findViewById(R.id.contact)).setText("13800000000");
    click(form, R.id.btnOk);
    assertFalse(popup().isShowing());
    assertTrue(runUntil(() -> toastIs("提交成功，感谢您的反馈！"), 20000));
    // The report is recorded with quesid 999 and the contact prefixed by the SN.
    assertEquals("999", server.errorReports.get(0).quesid);
    assertEquals("付款后没有开通", server.errorReports.get(0).content);
    assertEquals(sn + "： 13800000000", server.errorReports.get(0).contact);

    ShadowToast.reset();
    click(root, R.id.btn_qq);
    // The result depends on the real clock: before 9 or after 19 o'clock a toast; otherwise a chat
    // intent, after the weekend popup when DAY_OF_WEEK is 1 (Sunday) or 7 (Saturday). At 19:30 the
    // hour is 19, so the intent branch is taken.
    Calendar c = Calendar.getInstance();
    int hour = c.get(Calendar.HOUR_OF_DAY), week = c.get(Calendar.DAY_OF_WEEK);
    if (hour < 9 || hour > 19) {
      assertEquals("人工客服在线时间为周一至周五9:00-17:00，请于工作时间联系客服。", toast());
    } else {
      if (week == 1 || week == 7) click(popup().getContentView(), R.id.btnOk); // weekend: leave a message
      Intent qq = shadowOf(vip).getNextStartedActivity();
      assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=" + AppConfig.serviceQq, qq.getDataString());
    }
  }
}
