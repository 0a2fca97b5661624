/*
 * Drives the account pages through their own widgets against the AppServer held by TestApp:
 * helpers type text, tap by id, read the latest toast, open pages by click plus the next started
 * activity, and wait on server replies with runUntil. Tests seed users before launch, then check
 * the server's records, AppConfig's static session fields and the mylogin preferences together,
 * including that no password is kept there.
 */
package com.solnerel.kaoshi.kjcj;

import static com.solnerel.kaoshi.kjcj.TestApp.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solnerel.bbs.Page_Login;
import com.solnerel.bbs.Page_Modify;
import com.solnerel.bbs.Page_Register;
import com.solnerel.bbs.Page_TrueName;
import com.solnerel.bbs.Page_Zhuxiao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;
import ui.AppConfig;

/** Accounts against the replacement server: register, sign in, profile, real name, deletion. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

  static void type(Activity a, int id, String text) {
    ((EditText) a.findViewById(id)).setText(text);
  }

  static void tap(Activity a, int id) {
    // Searches from the window's decor view, so any view in the activity's window can be reached
    // by id.
    click(a.getWindow().getDecorView(), id);
  }

  static boolean toastSays(String text) {
    // Only the latest toast is read and compared exactly, so the ASCII and full-width exclamation
    // marks in expected texts are told apart.
    return text.equals(ShadowToast.getTextOfLatestToast());
  }

  static SharedPreferences login(Activity a) {
    // Mode 0 is MODE_PRIVATE; this is the same mylogin file the app loads its session from.
    return a.getSharedPreferences("mylogin", 0);
  }

  static MainActivity launch() {
    return TestApp.start();
  }

  /** A user on the server before the app starts. */
  static AppServer.User seed(String phone, String name, String password, int sex) {
    TestApp.device();
    return server.addUser(phone, name, password, sex);
  }

  /** The settings menu's login button opens Page_Login. */
  static Page_Login openLogin(MainActivity main) {
    tap(main, R.id.btn_login);
    return next(main, Page_Login.class);
  }

  /** Signs in from the settings menu as a user, the way a user types it. */
  static void signIn(MainActivity main, String account, String password) {
    Page_Login login = openLogin(main);
    // The agreement box is ticked first; without it the login page only toasts a request to agree.
    tap(login, R.id.btnChecked);
    type(login, R.id.username, account);
    type(login, R.id.password, password);
    tap(login, R.id.login);
    // The page finishing is the sign of a successful reply; a wrong password keeps it open.
    assertTrue(runUntil(login::isFinishing, 60000));
  }

  /** The login page's register button opens Page_Register; its privacy note is read. */
  static Page_Register openRegister(MainActivity main) {
    Page_Login login = openLogin(main);
    tap(login, R.id.register);
    Page_Register reg = next(login, Page_Register.class);
    // The privacy note appears after a delay, so the clock is advanced before its OK is pressed;
    // leaving at once shows no note.
    settle(1500);
    click(popup().getContentView(), R.id.btnOk); // the privacy note
    return reg;
  }

  /** The settings menu's avatar opens the user's page when signed in. */
  static Page_User openUser(MainActivity main) {
    tap(main, R.id.user);
    return next(main, Page_User.class);
  }

  /** Signs in and opens the profile page from the user's page. */
  static Page_Modify openProfile(MainActivity main, String account, String password) {
    signIn(main, account, password);
    Page_User user = openUser(main);
    tap(user, R.id.btn_modify);
    return next(user, Page_Modify.class);
  }

  @Test
  public void registerWithTheTextedCodeSignsIn() {
    MainActivity main = launch();
    Page_Register reg = openRegister(main);
    type(reg, R.id.uname, "考友小王");
    type(reg, R.id.phonenumber, "13912345678");
    type(reg, R.id.password1, "abc123");
    // The second password differs on purpose, so requesting a code first fails on the mismatch
    // toast.
    type(reg, R.id.password2, "abc124");
    tap(reg, R.id.btnChecked);
    tap(reg, R.id.btn_getcode);
    assertTrue(toastSays("两次输入密码不一致!"));
    type(reg, R.id.password2, "abc123");
    tap(reg, R.id.btn_getcode);
    assertTrue(runUntil(() -> toastSays("验证码已发送，请注意查收短信"), 60000));
    String code = server.smsCodes.get("13912345678");
    // Types a code sure to differ from the texted one: 111111 if the server sent 000000, otherwise
    // 000000.
    type(reg, R.id.yanzhengcode, code.equals("000000") ? "111111" : "000000");
    tap(reg, R.id.btnregister);
    assertTrue(toastSays("验证码不正确!"));
    type(reg, R.id.yanzhengcode, code);
    tap(reg, R.id.btnregister);
    assertTrue(runUntil(reg::isFinishing, 60000));

    // The server keys users by id, so the id the app stored in AppConfig must find the new
    // account.
    AppServer.User u = server.users.get(AppConfig.userId);
    assertEquals("13912345678", u.phone);
    assertEquals("abc123", u.password);
    assertTrue(AppConfig.loggedIn);
    assertTrue(login(main).getBoolean("login", false));
    assertEquals("考友小王", login(main).getString("username", null));
    assertEquals(u.id, login(main).getInt("userid", 0));
    // The saved cookie must be a live server session, and no password may be kept in preferences.
    assertTrue(server.sessions.containsKey(login(main).getString("cookie", null)));
    assertFalse(login(main).contains("password"));
  }

  @Test
  public void registerNeedsTheCodeTextedToThatNumber() {
    Page_Register reg = openRegister(launch());
    type(reg, R.id.uname, "考友小李");
    type(reg, R.id.phonenumber, "13912345670");
    type(reg, R.id.password1, "abc123");
    type(reg, R.id.password2, "abc123");
    tap(reg, R.id.btnChecked);
    tap(reg, R.id.btn_getcode);
    assertTrue(runUntil(() -> toastSays("验证码已发送，请注意查收短信"), 60000));
    // The code was issued for the first number, so sending it with another number must be refused,
    // leaving the page open and nobody signed in.
    type(reg, R.id.phonenumber, "13912345671"); // the number changed after the code was texted
    type(reg, R.id.yanzhengcode, server.smsCodes.get("13912345670"));
    tap(reg, R.id.btnregister);
    assertTrue(runUntil(() -> toastSays("验证码不正确！"), 60000));
    assertFalse(reg.isFinishing());
    assertFalse(AppConfig.loggedIn);
  }

  @Test
  public void leavingRegisterAtOnceShowsNoPrivacyNote() {
    Page_Login login = openLogin(launch());
    tap(login, R.id.register);
    Page_Register reg = next(login, Page_Register.class);
    // Keeps whatever popup was latest before leaving; if a note still appeared after settling,
    // popup() would return a different window.
    PopupWindow before = popup();
    tap(reg, R.id.ImageButton_back);
    settle(1500);
    assertSame(before, popup());
  }

  @Test
  public void signInNeedsTheAgreementAndTheRightPassword() {
    AppServer.User u = seed("13700000001", "老会计", "pass123", 1);
    MainActivity main = launch();
    Page_Login login = openLogin(main);
    type(login, R.id.username, "13700000001");
    type(login, R.id.password, "pass123");
    tap(login, R.id.login);
    // Without the box ticked the toast is checked with no wait, unlike the wrong-password toast
    // below.
    assertTrue(toastSays("请勾选同意用户协议和隐私政策后，再进行登录!"));
    tap(login, R.id.btnChecked);
    type(login, R.id.password, "wrong1");
    tap(login, R.id.login);
    assertTrue(runUntil(() -> toastSays("账号或密码错误！"), 60000));
    assertFalse(login.isFinishing());
    assertFalse(AppConfig.loggedIn);
    type(login, R.id.password, "pass123");
    tap(login, R.id.login);
    assertTrue(runUntil(login::isFinishing, 60000));

    assertTrue(AppConfig.loggedIn);
    assertEquals(u.id, AppConfig.userId);
    assertEquals("老会计", AppConfig.userName);
    assertEquals(u.id, login(main).getInt("userid", 0));
    assertEquals("13700000001", login(main).getString("phone", null));
    assertFalse(login(main).contains("password"));
    // sessions maps a cookie to a user id, so the session cookie must belong to the seeded user.
    assertEquals(u.id, (int) server.sessions.get(AppConfig.cookie));
  }

  @Test
  public void profileChangesAreSavedAndTheNewPasswordSignsIn() {
    AppServer.User u = seed("13700000002", "旧名字", "pass123", 1);
    MainActivity main = launch();
    Page_Modify modify = openProfile(main, "13700000002", "pass123");
    assertEquals("旧名字", ((TextView) modify.findViewById(R.id.uname)).getText().toString());
    type(modify, R.id.uname, "新名字");
    // The seeded sex is 1 and one tap turns it to 0, checked below on the server's user.
    tap(modify, R.id.btn_sex); // male to female
    type(modify, R.id.password1, "newpw8");
    type(modify, R.id.password2, "newpw8");
    tap(modify, R.id.btnregister);
    assertTrue(runUntil(modify::isFinishing, 60000));

    assertEquals("新名字", u.name);
    assertEquals(0, u.sex);
    assertEquals("newpw8", u.password);
    assertEquals("新名字", login(main).getString("username", null));
    assertFalse(login(main).contains("password"));
    // When signed in the same button signs out, so the sign-in below proves the new password on
    // the server.
    tap(main, R.id.btn_login); // sign out
    assertFalse(AppConfig.loggedIn);
    signIn(main, "13700000002", "newpw8");
    assertEquals("新名字", AppConfig.userName);
  }

  @Test
  public void profileKeepsTheSexLeftAlone() {
    // Sex 0 is seeded and the sex button is never tapped, so 0 must survive on the server and in
    // mylogin; the default -1 exposes a missing key.
    AppServer.User u = seed("13700000005", "女会计", "pass123", 0);
    MainActivity main = launch();
    Page_Modify modify = openProfile(main, "13700000005", "pass123");
    type(modify, R.id.uname, "新女会计");
    tap(modify, R.id.btnregister);
    assertTrue(runUntil(modify::isFinishing, 60000));

    assertEquals("新女会计", u.name);
    assertEquals(0, u.sex);
    assertEquals(0, login(main).getInt("sex", -1));
    // With the password fields left blank, AppConfig keeps the password typed at sign-in.
    assertEquals("pass123", AppConfig.password);
  }

  @Test
  public void realNameShowsWhatTheServerHolds() {
    AppServer.User u = seed("13700000003", "实名用户", "pass123", 1);
    // The real name is set only on the server, so the page must show what it fetched; it is
    // reached with a timeout, unlike next.
    server.setRealName(u.id, "王小明", "110101199001011234");
    MainActivity main = launch();
    signIn(main, "13700000003", "pass123");
    Page_User user = openUser(main);
    tap(user, R.id.btn_truename);
    Page_TrueName trueName = follow(user, Page_TrueName.class, 60000);
    assertEquals("王小明", ((TextView) trueName.findViewById(R.id.truename)).getText().toString());
    assertEquals("110101199001011234", ((TextView) trueName.findViewById(R.id.shenfenID)).getText().toString());
  }

  @Test
  public void deletingTheAccountNeedsTheCodeThenSignsOut() {
    AppServer.User u = seed("13700000004", "要注销", "pass123", 1);
    MainActivity main = launch();
    signIn(main, "13700000004", "pass123");
    Page_User user = openUser(main);
    tap(user, R.id.btn_zhuxiao);
    Page_Zhuxiao zhuxiao = next(user, Page_Zhuxiao.class);
    assertEquals("13700000004", ((TextView) zhuxiao.findViewById(R.id.phone)).getText().toString());
    tap(zhuxiao, R.id.btn_getcode);
    // Waits until the server holds a code for the number; the wrong code "x" must leave the
    // account in place.
    assertTrue(runUntil(() -> server.smsCodes.containsKey("13700000004"), 60000));
    type(zhuxiao, R.id.yanzhengcode, "x");
    tap(zhuxiao, R.id.btnregister);
    assertTrue(toastSays("验证码不正确!"));
    assertTrue(server.users.containsKey(u.id));
    type(zhuxiao, R.id.yanzhengcode, server.smsCodes.get("13700000004"));
    tap(zhuxiao, R.id.btnregister);
    assertTrue(runUntil(zhuxiao::isFinishing, 60000));

    // After the right code the server drops the user and the app clears its session: loggedIn
    // false, userId 0 and no userid key.
    assertFalse(server.users.containsKey(u.id));
    assertFalse(AppConfig.loggedIn);
    assertEquals(0, AppConfig.userId);
    assertFalse(login(main).contains("userid"));
  }
}
